// Part of the Mapbox Maps SDK stand-in (see com/mapbox/maps/Maps.kt): not the real SDK.
// The manager keeps what it creates until it is deleted; a tap near an annotation reaches its
// click listeners through MapView.
package com.mapbox.maps.plugin.annotation.generated

import android.graphics.Bitmap
import com.google.gson.JsonElement
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.annotation.AnnotationPlugin

fun interface OnPointAnnotationClickListener {
    fun onAnnotationClick(annotation: PointAnnotation): Boolean
}

/**
 * The fields are fixed at creation here. In Mapbox, a PointAnnotation's point and icon can be
 * changed and applied through the manager's update, which this manager lacks.
 */
class PointAnnotation internal constructor(
    val point: Point,
    val iconImage: String?,
    val iconBitmap: Bitmap?,
    val data: JsonElement?
)

class PointAnnotationOptions {
    private var point: Point? = null
    private var iconImage: String? = null
    private var iconBitmap: Bitmap? = null
    private var data: JsonElement? = null
    fun withPoint(point: Point) = apply { this.point = point }
    fun withIconImage(iconImage: String) = apply { this.iconImage = iconImage }
    fun withIconImage(iconBitmap: Bitmap) = apply { this.iconBitmap = iconBitmap }
    fun withData(data: JsonElement) = apply { this.data = data }
    internal fun build() = PointAnnotation(point!!, iconImage, iconBitmap, data)
}

class PointAnnotationManager internal constructor(private val view: MapView) {
    val annotations = mutableListOf<PointAnnotation>()
    private val clickListeners = mutableListOf<OnPointAnnotationClickListener>()

    fun create(option: PointAnnotationOptions): PointAnnotation = option.build().also {
        annotations.add(it)
        view.invalidate()
    }

    fun create(options: List<PointAnnotationOptions>): List<PointAnnotation> = options.map { create(it) }

    fun delete(annotation: PointAnnotation) {
        annotations.remove(annotation)
        view.invalidate()
    }

    fun delete(annotations: List<PointAnnotation>) {
        this.annotations.removeAll(annotations)
        view.invalidate()
    }

    fun addClickListener(listener: OnPointAnnotationClickListener) {
        clickListeners.add(listener)
    }

    internal fun click(annotation: PointAnnotation) = clickListeners.toList().any { it.onAnnotationClick(annotation) }
}

fun AnnotationPlugin.createPointAnnotationManager(): PointAnnotationManager =
    PointAnnotationManager(view).also { view.annotationManagers.add(it) }
