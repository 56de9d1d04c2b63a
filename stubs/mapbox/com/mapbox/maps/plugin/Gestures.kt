// Part of the Mapbox Maps SDK stand-in (see com/mapbox/maps/Maps.kt): not the real SDK.
package com.mapbox.maps.plugin.gestures

import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap

fun interface OnMapClickListener {
    fun onMapClick(point: Point): Boolean
}

interface OnMoveListener {
    fun onMoveBegin(detector: MoveGestureDetector)
    fun onMove(detector: MoveGestureDetector): Boolean
    fun onMoveEnd(detector: MoveGestureDetector)
}

/**
 * Only move listeners are kept here, whereas Mapbox's gestures plugin also holds click listeners
 * and gesture settings.
 */
class GesturesPlugin internal constructor(private val view: MapView) {
    fun addOnMoveListener(listener: OnMoveListener) {
        view.moveListeners.add(listener)
    }

    fun removeOnMoveListener(listener: OnMoveListener) {
        view.moveListeners.remove(listener)
    }
}

val MapView.gestures: GesturesPlugin
    get() = plugin("gestures") { GesturesPlugin(this) }

fun MapboxMap.addOnMapClickListener(listener: OnMapClickListener) {
    clickListeners.add(listener)
}
