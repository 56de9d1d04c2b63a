// Part of the Mapbox Maps SDK stand-in (see com/mapbox/maps/Maps.kt): not the real SDK.
package com.mapbox.maps.plugin.annotation

import com.mapbox.maps.MapView

class AnnotationPlugin internal constructor(val view: MapView)

val MapView.annotations: AnnotationPlugin
    get() = plugin("annotations") { AnnotationPlugin(this) }
