// Stand-in for the geocoding service behind android.location.Geocoder (Google's service is not
// here): a Robolectric shadow over a few known addresses, named in robolectric.properties. A point
// gets the nearest known address within 200 m (none when all are farther); a search gets the known
// addresses whose text contains the query.
package com.example.pjumaping.stubs

import android.location.Address
import android.location.Geocoder
import android.location.Location
import java.util.Locale
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Geocoder::class)
class ShadowKnownAddressGeocoder {

    /**
     * Here an out-of-range latitude or longitude just finds nothing, whereas Geocoder throws
     * IllegalArgumentException. No IOException is ever raised here, unlike a real lookup, which
     * can fail on the network.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        KNOWN.map { it to distance(it, latitude, longitude) }
            .filter { it.second <= 200f }
            .sortedBy { it.second }
            .take(maxResults)
            .map { it.first }

    @Implementation
    fun getFromLocationName(locationName: String, maxResults: Int): List<Address> =
        KNOWN.filter { it.getAddressLine(0).contains(locationName.trim(), ignoreCase = true) }.take(maxResults)

    private fun distance(address: Address, latitude: Double, longitude: Double): Float {
        val result = FloatArray(1)
        Location.distanceBetween(latitude, longitude, address.latitude, address.longitude, result)
        return result[0]
    }

    companion object {
        private val KNOWN = listOf(
            Triple("Jl. HZ. Mustofa No. 10, Tasikmalaya", -7.3274, 108.2207),
            Triple("Jl. Sutisna Senjaya No. 5, Tasikmalaya", -7.3320, 108.2180),
            Triple("Jl. Otto Iskandar Dinata No. 1, Tasikmalaya", -7.3350, 108.2250),
            Triple("Jl. Ahmad Yani No. 20, Tasikmalaya", -7.3200, 108.2100),
            Triple("Jl. Siliwangi No. 7, Tasikmalaya", -7.3300, 108.2230)
        ).map { (line, latitude, longitude) ->
            Address(Locale("id", "ID")).apply {
                setAddressLine(0, line)
                this.latitude = latitude
                this.longitude = longitude
            }
        }
    }
}
