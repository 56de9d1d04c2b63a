// Part of the Mapbox Maps SDK stand-in (see com/mapbox/maps/Maps.kt): not the real SDK.
// The camera moves at once.
package com.mapbox.maps.plugin.animation

import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapboxMap

/**
 * Mapbox's flyTo animates the camera over a duration.
 */
fun MapboxMap.flyTo(cameraOptions: CameraOptions) = setCamera(cameraOptions)
