package com.example.pjumaping

import android.content.Context
import android.os.Looper
import com.example.pjumaping.stubs.PjuServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The stand-in server, started once; the app finds it through Konfigurasi's setting.
object Backend {
    val server = PjuServer().also { System.setProperty("pju.baseUrl", it.baseUrl) }
}

/** Runs the main looper until the condition holds (Volley and coroutines answer on other threads). */
fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** The seeded officer's saved login, as LoginActivity leaves it. */
fun loginPrefs(id: String = "1", nama: String = "Budi Santoso", password: String = "budi123") =
    RuntimeEnvironment.getApplication().getSharedPreferences("login_prefs", Context.MODE_PRIVATE).also {
        it.edit().putString("id_petugas", id).putString("nama_petugas", nama).putString("password", password).commit()
    }
