// Stand-in for the Mapbox Maps SDK (com.mapbox.maps.*), which no registry here serves. It is not a
// renderer: it keeps the camera, style, annotations and listeners that the app uses, turns taps and
// drags on the view into annotation clicks, map clicks and move events (a plain linear mapping around
// the camera centre), and draws only a plain background with the annotations' icons.
package com.mapbox.maps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import com.mapbox.android.gestures.AndroidGesturesManager
import com.mapbox.geojson.Point
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager
import com.mapbox.maps.plugin.gestures.OnMapClickListener
import com.mapbox.maps.plugin.gestures.OnMoveListener
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.pow

/**
 * Only center and zoom are kept here, whereas Mapbox's CameraOptions also carries padding, anchor,
 * bearing and pitch.
 */
class CameraOptions private constructor(val center: Point?, val zoom: Double?) {
    class Builder {
        private var center: Point? = null
        private var zoom: Double? = null
        fun center(center: Point?) = apply { this.center = center }
        fun zoom(zoom: Double?) = apply { this.zoom = zoom }
        fun build() = CameraOptions(center, zoom)
    }
}

class EdgeInsets(val top: Double, val left: Double, val bottom: Double, val right: Double)

class Style(val styleUri: String) {
    val sources = mutableMapOf<String, Any>()
    val layers = mutableMapOf<String, Any>()
    val images = mutableMapOf<String, Bitmap>()
    fun addImage(imageId: String, bitmap: Bitmap) {
        images[imageId] = bitmap
    }
}

class MapboxMap internal constructor(private val view: MapView) {
    var center: Point = Point.fromLngLat(0.0, 0.0)
        private set
    var zoom = 1.0
        private set
    private var style: Style? = null
    internal val clickListeners = mutableListOf<OnMapClickListener>()

    // The style "loads" on the next turn of the main loop, as a real load completes later. The
    // annotation managers keep their annotations across styles.
    fun loadStyleUri(styleUri: String, onStyleLoaded: (Style) -> Unit) {
        val loaded = Style(styleUri)
        style = loaded
        Handler(Looper.getMainLooper()).post { onStyleLoaded(loaded) }
    }

    fun getStyle(): Style? = style

    fun setCamera(options: CameraOptions) {
        options.center?.let { center = it }
        options.zoom?.let { zoom = it }
        view.invalidate()
    }

    /**
     * Bearing and pitch are ignored here, and latitude is fitted linearly rather than on Web
     * Mercator as in Mapbox, so fitted zooms differ. Points with no spread get zoom 16.
     */
    fun cameraForCoordinates(coordinates: List<Point>, padding: EdgeInsets, bearing: Double?, pitch: Double?): CameraOptions {
        val lons = coordinates.map { it.longitude() }
        val lats = coordinates.map { it.latitude() }
        val width = maxOf(1.0, view.width - padding.left - padding.right)
        val height = maxOf(1.0, view.height - padding.top - padding.bottom)
        val degreesPerPixel = maxOf((lons.max() - lons.min()) / width, (lats.max() - lats.min()) / height)
        val fitZoom = if (degreesPerPixel == 0.0) 16.0 else ln(360.0 / (TILE * view.resources.displayMetrics.density * degreesPerPixel)) / ln(2.0)
        return CameraOptions.Builder()
            .center(Point.fromLngLat((lons.min() + lons.max()) / 2, (lats.min() + lats.max()) / 2))
            .zoom(fitZoom.coerceIn(0.0, 22.0))
            .build()
    }

    /**
     * Here latitude shares longitude's degrees per pixel, so pixels map to coordinates linearly.
     * In Mapbox's Web Mercator, pixels per degree of latitude grow toward the poles.
     */
    private fun degreesPerPixel() = 360.0 / (TILE * view.resources.displayMetrics.density * 2.0.pow(zoom))

    fun coordinateForPixel(x: Float, y: Float): Point = Point.fromLngLat(
        center.longitude() + (x - view.width / 2.0) * degreesPerPixel(),
        center.latitude() - (y - view.height / 2.0) * degreesPerPixel()
    )

    fun pixelForCoordinate(point: Point) = PointF(
        (view.width / 2.0 + (point.longitude() - center.longitude()) / degreesPerPixel()).toFloat(),
        (view.height / 2.0 - (point.latitude() - center.latitude()) / degreesPerPixel()).toFloat()
    )

    private companion object {
        const val TILE = 256.0
    }
}

open class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val mapboxMap = MapboxMap(this)
    private val plugins = mutableMapOf<String, Any>()
    val annotationManagers = mutableListOf<PointAnnotationManager>()
    internal val moveListeners = mutableListOf<OnMoveListener>()
    private val moveDetector by lazy { AndroidGesturesManager(context).moveGestureDetector }
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var lastX = 0f
    private var lastY = 0f
    private var dragging = false

    init {
        setBackgroundColor(0xFFE3EAE0.toInt())
        setWillNotDraw(false)
    }

    fun getMapboxMap() = mapboxMap

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> plugin(name: String, create: () -> T): T = plugins.getOrPut(name, create) as T

    /**
     * Only one-finger drag and tap are handled here, whereas Mapbox also pinch-zooms, rotates,
     * tilts, flings and zooms on double tap. ACTION_CANCEL is ignored, and the next ACTION_DOWN
     * resets the drag.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragging = false
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging && hypot(event.x - lastX, event.y - lastY) > touchSlop) {
                    dragging = true
                    moveListeners.toList().forEach { it.onMoveBegin(moveDetector) }
                }
                if (dragging) {
                    // A listener returning false leaves the move to the map, which pans.
                    if (moveListeners.toList().none { it.onMove(moveDetector) }) {
                        val from = mapboxMap.coordinateForPixel(lastX, lastY)
                        val to = mapboxMap.coordinateForPixel(event.x, event.y)
                        mapboxMap.setCamera(CameraOptions.Builder().center(Point.fromLngLat(
                            mapboxMap.center.longitude() + from.longitude() - to.longitude(),
                            mapboxMap.center.latitude() + from.latitude() - to.latitude()
                        )).build())
                    }
                    lastX = event.x
                    lastY = event.y
                }
            }
            MotionEvent.ACTION_UP -> if (dragging) moveListeners.toList().forEach { it.onMoveEnd(moveDetector) } else tap(event.x, event.y)
        }
        return true
    }

    // An annotation within 24 dp of the tap gets it first; otherwise the map click listeners do.
    private fun tap(x: Float, y: Float) {
        // Mapbox hit-tests the rendered icon instead of using a fixed radius around the point.
        val radius = 24 * resources.displayMetrics.density
        for (manager in annotationManagers) {
            val hit = manager.annotations.lastOrNull {
                val pixel = mapboxMap.pixelForCoordinate(it.point)
                hypot(pixel.x - x, pixel.y - y) <= radius
            }
            if (hit != null && manager.click(hit)) return
        }
        val point = mapboxMap.coordinateForPixel(x, y)
        mapboxMap.clickListeners.toList().any { it.onMapClick(point) }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val images = mapboxMap.getStyle()?.images ?: emptyMap()
        for (annotation in annotationManagers.flatMap { it.annotations }) {
            val icon = annotation.iconBitmap ?: images[annotation.iconImage] ?: continue
            val pixel = mapboxMap.pixelForCoordinate(annotation.point)
            canvas.drawBitmap(icon, pixel.x - icon.width / 2f, pixel.y - icon.height / 2f, null)
        }
    }
}
