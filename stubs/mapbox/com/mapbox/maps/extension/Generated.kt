// Part of the Mapbox Maps SDK stand-in (see com/mapbox/maps/Maps.kt): not the real SDK.
package com.mapbox.maps.extension.style.sources.generated

import com.mapbox.maps.extension.style.sources.Source

class VectorSource(sourceId: String) : Source(sourceId) {
    var url: String? = null
    fun url(url: String) {
        this.url = url
    }
}

fun vectorSource(sourceId: String, block: VectorSource.() -> Unit) = VectorSource(sourceId).apply(block)
