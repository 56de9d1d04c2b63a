/*
 * Robolectric tests of the map tab. openMap resets the backend, grants both location permissions
 * and opens MainActivity on nav_peta. It then waits until the annotation manager holds all 4
 * markers, 3 own and 1 from another officer. tap sends a DOWN and UP pair at a coordinate's pixel.
 * Results are read from text views, started intents, toasts and the latest dialog.
 */
package com.example.pjumaping

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.android.volley.NetworkDispatcher
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    /**
     * Set in openMap; the late-permission test replaces both with its own activity and map.
     */
    private lateinit var activity: MainActivity
    private lateinit var mapView: MapView

    @Before
    fun openMap() {
        Backend.server.reset()
        loginPrefs()
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.nav_peta
        // Every step is null-safe because the map view and its managers may not exist yet while
        // the tab is loading.
        idleUntil { activity.findViewById<MapView?>(R.id.mapView)?.annotationManagers?.firstOrNull()?.annotations?.size == 4 }
        mapView = activity.findViewById(R.id.mapView)
    }

    /**
     * single() fails if there is more than one annotation manager, so a duplicate manager breaks
     * these tests too.
     */
    private fun icons() = mapView.annotationManagers.single().annotations.map { it.iconImage }

    private fun tap(latitude: Double, longitude: Double) {
        // Point.fromLngLat takes longitude first, the reverse of tap's parameters.
        val pixel = mapView.getMapboxMap().pixelForCoordinate(Point.fromLngLat(longitude, latitude))
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            mapView.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, pixel.x, pixel.y, 0))
        }
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun tapOnTheMapFindsTheAddressAndAddOpensPendataan() {
        tap(-7.3300, 108.2230)
        idleUntil { text(R.id.lblAlamatTemp) != "Mencari alamat..." }
        assertEquals("Jl. Siliwangi No. 7, Tasikmalaya", text(R.id.lblAlamatTemp))
        // The latitude is shown with six decimals, so -7.33 appears as "-7.330000".
        assertEquals("-7.330000", text(R.id.txtLat))
        activity.findViewById<View>(R.id.btnAddPendataan).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Pendataan::class.java.name, started.component?.className)
        assertEquals(-7.33, started.getSerializableExtra("LATITUDE") as Double, 1e-6)
        assertEquals(108.223, started.getSerializableExtra("LONGITUDE") as Double, 1e-6)
        assertEquals("Jl. Siliwangi No. 7, Tasikmalaya", started.getStringExtra("ALAMAT"))
        assertEquals("1", started.getStringExtra("ID_PETUGAS"))
    }

    @Test
    fun ownAndOthersMarkersAreToldApartAndTheSwitchHidesOthers() {
        assertEquals(listOf("icon_my_marker", "icon_my_marker", "icon_my_marker", "icon_others_marker"), icons())
        // Counts live NetworkDispatcher threads. Every RequestQueue starts its own (four by
        // default), so a new queue per reload would raise the count.
        val dispatchers = { Thread.getAllStackTraces().keys.count { it is NetworkDispatcher } }
        val before = dispatchers()
        activity.findViewById<View>(R.id.switchTampilLain).performClick()
        // Hiding the other officer's marker takes the count from 4 to 3.
        idleUntil { icons().size == 3 }
        assertTrue(icons().all { it == "icon_my_marker" })
        // The reload goes through the screen's own request queue: no new request threads.
        assertTrue(dispatchers() <= before)
    }

    @Test
    fun switchingTheMapStyleKeepsTheMarkersAndOneSelectedMarker() {
        tap(-7.3300, 108.2230)
        activity.findViewById<View>(R.id.switchMapStyle).performClick()
        // Waits until the new style has its images before the annotations are read.
        idleUntil { mapView.getMapboxMap().getStyle()!!.images.isNotEmpty() }
        val annotations = mapView.annotationManagers.single().annotations
        // The four markers keep their icon names, and exactly one annotation, the tapped spot,
        // carries a bitmap.
        assertEquals(4, annotations.count { it.iconImage != null })
        assertEquals(1, annotations.count { it.iconBitmap != null })
    }

    @Test
    fun markersShowOnceALateLocationPermissionIsGranted() {
        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Denied before the activity is rebuilt, replacing the one openMap opened.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(*permissions)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.nav_peta
        // With permission denied, the map tab stops loading and mapProgressBar goes away without
        // markers.
        idleUntil { activity.findViewById<View?>(R.id.mapProgressBar)?.visibility == View.GONE }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        // Feeds the grant back with the request code the activity itself used; IntArray(2) gives
        // one result per permission.
        activity.onRequestPermissionsResult(shadowOf(activity).lastRequestedPermission.requestCode, permissions,
            IntArray(2) { PackageManager.PERMISSION_GRANTED })
        mapView = activity.findViewById(R.id.mapView)
        idleUntil { mapView.annotationManagers.firstOrNull()?.annotations?.size == 4 }
    }

    @Test
    fun leavingTheMapBeforeALocationFixLeavesNoWarningBehind() {
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.nav_beranda
        // Runs the main looper five seconds ahead, so any delayed callback the map tab posted
        // before it was left has fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertNotEquals("Gagal mendeteksi lokasi saat ini. Pastikan GPS aktif.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun addIsRefusedWithoutAnAddress() {
        // Before any tap there is no address yet.
        activity.findViewById<View>(R.id.btnAddPendataan).performClick()
        assertEquals("Alamat belum ditemukan. Mohon tunggu atau coba lagi.", ShadowToast.getTextOfLatestToast())
        tap(-7.3150, 108.2000)
        idleUntil { text(R.id.lblAlamatTemp) == "Alamat tidak ditemukan" }
        // Cleared so the next check can only see a toast from the second click.
        ShadowToast.reset()
        activity.findViewById<View>(R.id.btnAddPendataan).performClick()
        assertEquals("Alamat belum ditemukan. Mohon tunggu atau coba lagi.", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun ownMarkerOpensDetailAndAnotherOfficersShowsWhoRecordedIt() {
        // The tapped coordinate is one of the officer's own markers, which opens a detail dialog.
        tap(-7.3274, 108.2207)
        val own = ShadowDialog.getLatestDialog()
        assertEquals("Jl. HZ. Mustofa No. 10, Tasikmalaya", own.findViewById<TextView>(R.id.detail_alamat).text.toString())
        own.findViewById<View>(R.id.btn_goto_detail).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(DetailPendataan::class.java.name, started.component?.className)
        assertEquals("1", (started.getSerializableExtra("PJU_DATA") as PjuData).id)

        tap(-7.3200, 108.2100)
        val other = ShadowDialog.getLatestDialog()
        assertEquals("Oleh: Siti Aminah", other.findViewById<TextView>(R.id.other_detail_petugas).text.toString())
        // Each coordinate is shown with six decimals.
        assertEquals("-7.320000,108.210000", other.findViewById<TextView>(R.id.other_detail_koordinat).text.toString())
    }
}
