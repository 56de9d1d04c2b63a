/*
 * Helpers shared by the Robolectric tests. The one server in Backend, and the pju.baseUrl property
 * it sets, tie the app and the tests to the same backend. serverRecords reads the server's state
 * over HTTP, and idleUntil pumps the main looper while background work answers. pickPhoto answers
 * an image-picker request through Robolectric's shadows.
 */
package com.example.pjumaping

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.example.pjumaping.stubs.PjuServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URL
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The stand-in server, started once; the app finds it through Konfigurasi's setting.
object Backend {
    /**
     * Runs once, when Backend is first touched, so code that reads the property before then finds
     * it unset.
     */
    val server = PjuServer().also { System.setProperty("pju.baseUrl", it.baseUrl) }
}

/** Runs the main looper until the condition holds (Volley and coroutines answer on other threads). */
fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        // After 10 s, check throws IllegalStateException, so a stuck wait fails instead of
        // hanging.
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        // The short sleep lets other threads post their answers before the next idle.
        Thread.sleep(10)
    }
}

/** The seeded officer's saved login, as LoginActivity leaves it. */
fun loginPrefs(id: String = "1", nama: String = "Budi Santoso", password: String = "budi123") =
    RuntimeEnvironment.getApplication().getSharedPreferences("login_prefs", Context.MODE_PRIVATE).also {
        it.edit().putString("id_petugas", id).putString("nama_petugas", nama).putString("password", password).commit()
    }

/** Every record as the server now holds it (its answer to the map's request). */
fun serverRecords(): List<JSONObject> {
    // This is a blocking GET on the calling thread, and the items keep the array's order.
    val data = JSONObject(URL(Konfigurasi.URL_TAMPIL_MAP_PENDATAAN_ALL).readText()).getJSONArray("data")
    return (0 until data.length()).map { data.getJSONObject(it) }
}

/** A small JPEG photo. */
fun smallJpeg(): ByteArray =
    ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()

/** Taps a photo of the form and answers the image picker with a small JPEG. */
fun pickPhoto(activity: Activity, photo: View) {
    // The click must come first. It starts the picker, whose intent nextStartedActivity then
    // takes, and receiveResult answers that intent with the registered uri.
    photo.performClick()
    val uri = Uri.parse("content://test/foto.jpg")
    shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(smallJpeg()))
    shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, Activity.RESULT_OK, Intent().setData(uri))
}

/** The list's item views, laid out at a fixed size. */
fun RecyclerView.cards(): List<View> {
    // RecyclerView creates item views only during layout, and only as many as fit in 4000 px.
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 4000)
    return (0 until childCount).map { getChildAt(it) }
}
