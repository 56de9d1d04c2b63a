/*
 * Launches the app for a screenshot and asserts nothing. The host state that the app reads is
 * prepared first. Then the launcher activity is resolved and started, and its decor view is drawn
 * into a bitmap.
 */
package com.example.pjumaping

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start, with Robolectric as the host (README: mvn test -Dtest=StartApp). It does the
 * host's part only: the stand-in server runs and the app is pointed at it, location is granted and
 * the device has a position, then the launcher activity starts and its screen is saved to
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        // Touching Backend.server starts it and sets pju.baseUrl, so this must run before the
        // activity is built.
        println("Stand-in server at " + Backend.server.baseUrl)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // This becomes the last known GPS fix. The coordinates equal the first known address in
        // the geocoder shadow, so a reverse lookup finds that address at 0 m.
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -7.3274
            longitude = 108.2207
        })
        // The !! fails the run when the manifest declares no launcher activity.
        val launcher = app.packageManager.resolveActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0
        )!!.activityInfo.name
        val activity = Robolectric.buildActivity(Class.forName(launcher).asSubclass(android.app.Activity::class.java)).setup().get()
        val screen = activity.window.decorView
        // The qualifiers give 360 × 640 dp at xhdpi density 2.0, so the bitmap is 720 × 1280 px.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val file = File("target/start-screen.png")
        // PNG is lossless, so the quality of 100 is ignored, and use closes the file.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Started $launcher; its screen is in ${file.absolutePath}")
    }
}
