/*
 * Robolectric tests of the profile tab in MainActivity. openProfile resets the server, writes a
 * saved login, starts MainActivity and switches the bottom navigation to nav_pengguna. The tests
 * cover logout after a confirming dialog, the update check against the server's latestVersion,
 * leaving the tab while that check is pending, and renaming through EditProfile. The controller is
 * kept so that a test can pause and resume MainActivity around a child activity.
 */
package com.example.pjumaping

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PenggunaTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    @Before
    fun openProfile() {
        Backend.server.reset()
        // The login is written before setup so that it is already stored when MainActivity starts.
        loginPrefs()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.nav_pengguna
        // The tab's view appears only after the looper runs, so the test waits for btnLogout
        // instead of reading views at once.
        idleUntil { activity.findViewById<View?>(R.id.btnLogout) != null }
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun logoutAfterConfirmationClearsTheLoginAndOpensLoginActivity() {
        assertEquals("Budi Santoso", text(R.id.txtNamaPengguna))
        assertEquals("Petugas", text(R.id.txtRolePengguna))
        // The click shows a confirmation dialog, and the latest dialog's positive button confirms
        // it.
        activity.findViewById<View>(R.id.btnLogout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { activity.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // A null here means logout removed id_petugas from login_prefs.
        assertNull(activity.getSharedPreferences("login_prefs", Context.MODE_PRIVATE).getString("id_petugas", null))
    }

    @Test
    fun updateCheckShowsTheDownloadWhenNewerAndTheMessageWhenNot() {
        activity.findViewById<View>(R.id.btnCekUpdate).performClick()
        idleUntil { activity.findViewById<View>(R.id.layoutDownloadInfo).visibility == View.VISIBLE }
        assertEquals("Versi 1.4.0 tersedia", text(R.id.lblMessage))

        // With 1.3.1 the server no longer reports a newer version, so the second check must hide
        // the download panel and show a toast.
        Backend.server.latestVersion = "1.3.1"
        activity.findViewById<View>(R.id.btnCekUpdate).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "Aplikasi sudah versi terbaru" }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layoutDownloadInfo).visibility)
    }

    @Test
    fun leavingBeforeTheUpdateAnswerArrivesIsSafe() {
        activity.findViewById<View>(R.id.btnCekUpdate).performClick()
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.nav_beranda
        val end = System.currentTimeMillis() + 1000
        // Idles the looper for a full second so that a late update answer is delivered after the
        // tab is gone; a crash at that point fails the test.
        idleUntil { System.currentTimeMillis() > end }
        assertNull(activity.findViewById<View?>(R.id.btnCekUpdate))
    }

    @Test
    fun editProfileChangesTheNameOnTheServerAndOnTheScreen() {
        activity.findViewById<View>(R.id.btnEditProfil).performClick()
        val edit = Robolectric.buildActivity(EditProfile::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // MainActivity is paused while EditProfile is in front and resumed below, which gives the
        // profile tab its chance to reload the name.
        controller.pause()
        assertEquals("Budi Santoso", edit.findViewById<EditText>(R.id.edtNamaPetugas).text.toString())
        edit.findViewById<EditText>(R.id.edtNamaPetugas).setText("Budi S.")
        edit.findViewById<View>(R.id.btnSimpanProfil).performClick()
        idleUntil { edit.isFinishing }

        assertEquals("Budi S.", serverRecords().first().getString("nama_petugas"))
        controller.resume()
        assertEquals("Budi S.", text(R.id.txtNamaPengguna))
    }
}
