/*
 * Robolectric tests of the Pendataan form. Each test opens the form with location, address and
 * officer extras, works its fields and save button, then waits with idleUntil for the asynchronous
 * answer. The server in Backend is reset before each test. serverRecords reads back what the
 * server holds, so the assertions check the stored data and not only the screen.
 */
package com.example.pjumaping

import android.content.Intent
import android.widget.TextView
import java.io.Serializable
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PendataanTest {

    @Before
    fun setUp() = Backend.server.reset()

    // Opened as MenuFragment opens it.
    private fun open(idPetugas: String): Pendataan {
        val intent = Intent(RuntimeEnvironment.getApplication(), Pendataan::class.java)
            .putExtra("LATITUDE", -7.33 as Serializable)
            .putExtra("LONGITUDE", 108.223 as Serializable)
            .putExtra("ALAMAT", "Jl. Siliwangi No. 7, Tasikmalaya")
            .putExtra("ID_PETUGAS", idPetugas)
        // setup runs create, start and resume, so the form's binding and views are ready when this
        // returns.
        return Robolectric.buildActivity(Pendataan::class.java, intent).setup().get()
    }

    @Test
    fun newRecordWithAPhotoIsStoredAndMainActivityRefreshes() {
        val form = open("1")
        assertEquals("Jl. Siliwangi No. 7, Tasikmalaya", form.binding.DetailtxtAlamat.text.toString())
        form.binding.DetailtxtNoIdpel.setText("521010077777")
        form.binding.DetailspnKondisiPju.setText("Redup")
        form.binding.DetailspnJenisKwhMeter.setText("KWH Per Titik")
        pickPhoto(form, form.binding.DetailimgFoto1)
        form.binding.DetailbtnSimpan.performClick()
        // peek leaves the intent in the queue, so nextStartedActivity below still returns it.
        idleUntil { shadowOf(form).peekNextStartedActivity() != null }

        val started = shadowOf(form).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertTrue(started.getBooleanExtra("REFRESH_DATA", false))
        // single fails unless exactly one record has this idpel.
        val record = serverRecords().single { it.getString("idpel") == "521010077777" }
        assertEquals("1", record.getString("id_petugas"))
        assertEquals("-7.33,108.223", record.getString("koordinat"))
        assertEquals("Redup", record.getString("kondisi_pju"))
        // foto1 holds a path under BASE_URL_UPLOADS, and non-empty bytes there show that the
        // picked JPEG was uploaded.
        assertTrue(URL(Konfigurasi.BASE_URL_UPLOADS + record.getString("foto1")).readBytes().isNotEmpty())
        assertEquals("", record.getString("foto2"))
    }

    @Test
    fun refusalShowsTheServerMessageAndKeepsTheForm() {
        val form = open("99")
        form.findViewById<TextView>(R.id.DetailbtnSimpan).performClick()
        // With officer id 99 and no fields filled, the server refuses the save and the form shows
        // its message as a toast.
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Petugas tidak ditemukan", ShadowToast.getTextOfLatestToast())
        assertFalse(form.isFinishing)
        assertFalse(form.loadingDialog.isShowing)
        // There are still four records, as after reset, so the refused save stored nothing.
        assertEquals(4, serverRecords().size)
    }
}
