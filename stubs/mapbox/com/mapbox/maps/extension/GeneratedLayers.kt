// Part of the Mapbox Maps SDK stand-in (see com/mapbox/maps/Maps.kt): not the real SDK.
package com.mapbox.maps.extension.style.layers.generated

import com.mapbox.maps.extension.style.layers.Layer

/**
 * The properties are only recorded here, whereas Mapbox renders the line layer from them.
 */
class LineLayer(layerId: String, val sourceId: String) : Layer(layerId) {
    fun sourceLayer(sourceLayer: String) { properties["source-layer"] = sourceLayer }
    fun lineColor(color: String) { properties["line-color"] = color }
    fun lineWidth(width: Double) { properties["line-width"] = width }
    fun lineOpacity(opacity: Double) { properties["line-opacity"] = opacity }
}

fun lineLayer(layerId: String, sourceId: String, block: LineLayer.() -> Unit) = LineLayer(layerId, sourceId).apply(block)
