// Part of the Mapbox Maps SDK stand-in (see com/mapbox/maps/Maps.kt): not the real SDK.
// The logo, scale bar and compass settings are kept as plain settings.
package com.mapbox.maps.plugin

class OrnamentSettings {
    var enabled = true
    fun updateSettings(block: OrnamentSettings.() -> Unit) = block()
}
