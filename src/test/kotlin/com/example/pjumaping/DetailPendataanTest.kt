/*
 * Robolectric tests of the edit form, opened from the first Beranda card so the intent carries the
 * PJU_DATA extra the list really sends. The save test goes through the real request and reads the
 * stored record back. The failure test calls handleUploadResponse and handleUploadError directly
 * while the dialog is shown.
 */
package com.example.pjumaping

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.VolleyError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DetailPendataanTest {

    @Before
    fun setUp() {
        Backend.server.reset()
        loginPrefs()
    }

    // Opened from the first card of the Beranda list, as the officer opens it.
    private fun openFirstRecord(): DetailPendataan {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.recyclerViewPju)
        // A non-null adapter is the sign the list has loaded.
        idleUntil { list.adapter != null }
        list.cards().first().performClick()
        // Robolectric records the started intent instead of launching it, so the test builds
        // DetailPendataan from that intent.
        val intent: Intent = shadowOf(main).nextStartedActivity
        return Robolectric.buildActivity(DetailPendataan::class.java, intent).setup().get()
    }

    @Test
    fun changedFieldAndPhotoAreSavedAndMainActivityRefreshes() {
        val detail = openFirstRecord()
        assertEquals("Jl. HZ. Mustofa No. 10, Tasikmalaya", detail.binding.DetailtxtAlamat.text.toString())
        assertEquals("Menyala Normal", detail.binding.DetailspnKondisiPju.text.toString())
        detail.binding.DetailspnKondisiPju.setText("Padam")
        pickPhoto(detail, detail.binding.DetailimgFoto2)
        detail.binding.DetailbtnSimpan.performClick()
        // A started activity marks the save's success path, which opens MainActivity with
        // REFRESH_DATA.
        idleUntil { shadowOf(detail).peekNextStartedActivity() != null }

        assertTrue(shadowOf(detail).nextStartedActivity.getBooleanExtra("REFRESH_DATA", false))
        val record = serverRecords().single { it.getString("id") == "1" }
        assertEquals("Padam", record.getString("kondisi_pju"))
        // foto1 stays empty because only slot 2 was replaced; an untouched slot isn't overwritten.
        assertEquals("", record.getString("foto1"))
        assertTrue(record.getString("foto2").isNotEmpty())
    }

    @Test
    fun failuresDismissTheDialogAndKeepTheForm() {
        val detail = openFirstRecord()
        // Shown by hand because simpan() isn't called in this test.
        detail.loadingDialog.show()
        handleUploadResponse(detail, """{"status":"error","message":"Data tidak ditemukan"}""")
        assertEquals("Data tidak ditemukan", ShadowToast.getTextOfLatestToast())
        assertFalse(detail.loadingDialog.isShowing)

        detail.loadingDialog.show()
        handleUploadResponse(detail, "bukan json")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Gagal memproses respons"))
        assertFalse(detail.loadingDialog.isShowing)

        detail.loadingDialog.show()
        handleUploadError(detail, VolleyError("timeout"))
        assertEquals("Gagal terhubung ke server: timeout", ShadowToast.getTextOfLatestToast())
        assertFalse(detail.loadingDialog.isShowing)
        // No failure finishes the form or opens another screen, so the officer's edits stay.
        assertFalse(detail.isFinishing)
        assertEquals(null, shadowOf(detail).nextStartedActivity)
    }
}
