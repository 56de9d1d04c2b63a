// Part of the Mapbox Maps SDK stand-in (see com/mapbox/maps/Maps.kt): not the real SDK.
// The indicator's position is the host's: Android's LocationManager, its last known location.
package com.mapbox.maps.plugin.locationcomponent

import android.content.Context
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView

fun interface OnIndicatorPositionChangedListener {
    fun onIndicatorPositionChanged(point: Point)
}

class LocationComponentPlugin internal constructor(private val view: MapView) {
    var enabled = false
    var pulsingEnabled = false
    private val listeners = mutableListOf<OnIndicatorPositionChangedListener>()

    fun updateSettings(block: LocationComponentPlugin.() -> Unit) {
        block()
        dispatchPosition()
    }

    fun addOnIndicatorPositionChangedListener(listener: OnIndicatorPositionChangedListener) {
        listeners.add(listener)
        dispatchPosition()
    }

    fun removeOnIndicatorPositionChangedListener(listener: OnIndicatorPositionChangedListener) {
        listeners.remove(listener)
    }

    /**
     * Sends one position per call, posted to the next main-loop turn, trying GPS before network.
     * It sends none when disabled, without a fix or without permission. Mapbox's indicator instead
     * updates continuously as the device moves.
     */
    private fun dispatchPosition() {
        if (!enabled) return
        Handler(Looper.getMainLooper()).post {
            val manager = view.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val location = try {
                listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                    .firstNotNullOfOrNull { manager.getLastKnownLocation(it) }
            } catch (e: SecurityException) {
                null
            } ?: return@post
            val point = Point.fromLngLat(location.longitude, location.latitude)
            listeners.toList().forEach { it.onIndicatorPositionChanged(point) }
        }
    }
}

val MapView.location: LocationComponentPlugin
    get() = plugin("location") { LocationComponentPlugin(this) }
