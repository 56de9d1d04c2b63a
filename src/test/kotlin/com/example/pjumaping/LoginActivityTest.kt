/*
 * Robolectric tests of the login form against Backend.server. login types both fields and taps
 * btnLogin. Each test then waits with idleUntil for the visible outcome, a started activity or a
 * toast, because the Volley reply arrives asynchronously.
 */
package com.example.pjumaping

import android.content.Context
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @Before
    fun setUp() = Backend.server.reset()

    private fun login(username: String, password: String): LoginActivity {
        // No login prefs are stored in these tests, so onCreate inflates the form instead of
        // leaving early.
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.edtUsername).setText(username)
        activity.findViewById<EditText>(R.id.edtPassword).setText(password)
        activity.findViewById<android.view.View>(R.id.btnLogin).performClick()
        return activity
    }

    @Test
    fun seededOfficerLogsInAndMainActivityOpens() {
        val activity = login("budi", "budi123")
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        val prefs = activity.getSharedPreferences("login_prefs", Context.MODE_PRIVATE)
        assertEquals("1", prefs.getString("id_petugas", null))
        assertEquals("Budi Santoso", prefs.getString("nama_petugas", null))
    }

    @Test
    fun refusedLoginStaysWithTheServerMessage() {
        val activity = login("budi", "salah")
        // Waits for any toast; the next line checks that it is the server's message.
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Username atau password salah", ShadowToast.getTextOfLatestToast())
        // peek doesn't consume the intent, and null means MainActivity was never started.
        assertNull(shadowOf(activity).peekNextStartedActivity())
    }
}
