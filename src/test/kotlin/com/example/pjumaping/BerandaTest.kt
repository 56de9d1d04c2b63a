/*
 * Robolectric tests of the Beranda tab as it opens inside MainActivity, run against
 * Backend.server, which is reset before each test. A test that reads the list first waits until
 * progressBar is gone, the sign the fetch has ended. It then checks the count and the
 * contribution, each card's condition chip and whether the card is highlighted. The filter test
 * drives the real filter sheet. The last two tests bind PjuAdapter holders by hand to check
 * recycling and highlighting without scrolling.
 */
package com.example.pjumaping

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.example.pjumaping.ui.PjuAdapter
import com.google.android.material.chip.Chip
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.LocalDate
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BerandaTest {

    @Before
    fun setUp() = Backend.server.reset()

    private fun openBeranda(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { activity.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        return activity
    }

    private fun cards(activity: MainActivity) = activity.findViewById<RecyclerView>(R.id.recyclerViewPju).cards()

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Compares the card background with one exact ARGB value. toInt is needed because 0xFFFF8888
     * exceeds Int.MAX_VALUE and so is a Long literal.
     */
    private fun View.highlighted() = (this as MaterialCardView).cardBackgroundColor.defaultColor == 0xFFFF8888.toInt()

    @Test
    fun ownRecordsAppearWithCountContributionAndCards() {
        loginPrefs()
        val activity = openBeranda()
        assertEquals("3", activity.findViewById<TextView>(R.id.txtJmlPendataan).text.toString())
        assertEquals("75.0%", activity.findViewById<TextView>(R.id.txtPersenKontribusi).text.toString())
        val cards = cards(activity)
        assertEquals(listOf("Menyala Normal", "Padam", "Redup"), cards.map { it.text(R.id.chipKondisi) })
        assertEquals("521010012345 / -", cards[0].text(R.id.textViewIdpel))
        // Records 1 and 2 share an IDPEL on "KWH Per Titik"; record 3 has none.
        assertEquals(listOf(true, true, false), cards.map { it.highlighted() })
    }

    /**
     * Opens the filter sheet, lets the caller set its fields, taps btnTerapkan and waits for the
     * reload, so the next assertion sees the filtered list.
     */
    private fun applyFilter(activity: MainActivity, choose: (Dialog) -> Unit) {
        activity.findViewById<View>(R.id.btnFilterPendataan).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        choose(sheet)
        sheet.findViewById<View>(R.id.btnTerapkan).performClick()
        idleUntil { activity.findViewById<View>(R.id.progressBar).visibility == View.GONE }
    }

    private fun Dialog.check(id: Int) { findViewById<RadioButton>(id).isChecked = true }
    private fun Dialog.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)

    @Test
    fun filterChoicesReachTheServerAndNarrowTheList() {
        loginPrefs()
        // The list first loads with a saved "kosong" filter: only the record without an IDPEL.
        RuntimeEnvironment.getApplication().getSharedPreferences("FilterPrefs", Context.MODE_PRIVATE).edit()
            .putString("key_is_keseluruhan", "true").putString("key_nomor_idpel", "kosong").commit()
        val activity = openBeranda()
        assertEquals(listOf("Redup"), cards(activity).map { it.text(R.id.chipKondisi) })

        applyFilter(activity) { it.check(R.id.radioHariIni); it.type(R.id.etIdpelSpesifik, "521010012345") }
        assertEquals(listOf("Menyala Normal"), cards(activity).map { it.text(R.id.chipKondisi) })

        // The range is relative to today. On a day D it runs from D minus 5 to D minus 1, written
        // in ISO yyyy-MM-dd form by LocalDate.toString.
        val today = LocalDate.now()
        applyFilter(activity) {
            it.type(R.id.etDariMulai, today.minusDays(5).toString())
            it.type(R.id.etSampai, today.minusDays(1).toString())
        }
        assertEquals(listOf("Padam"), cards(activity).map { it.text(R.id.chipKondisi) })

        applyFilter(activity) { it.check(R.id.radioKeseluruhan) }
        assertEquals("2", activity.findViewById<TextView>(R.id.txtJmlPendataan).text.toString())
        // The duplicate IDPEL is highlighted in the list as it stands now, not as it first loaded.
        assertEquals(listOf(true, true), cards(activity).map { it.highlighted() })
    }

    @Test
    fun aRecycledCardOfARecordWithoutPhotosDoesNotGetTheEarlierRecordsPhoto() {
        loginPrefs()
        // Stores a photo on record 1 through the update endpoint before the list loads, so card 0
        // has a photo and card 1 has none. The Base64 is URL-encoded because a "+" would read as a
        // space in a form body. Reading the input stream sends the request and waits for its
        // answer.
        val form = "id=1&id_petugas=1&dataFoto1=1&foto1=" + URLEncoder.encode(Base64.getEncoder().encodeToString(smallJpeg()), "UTF-8")
        (URL(Konfigurasi.URL_UPDATE_PENDATAAN).openConnection() as HttpURLConnection).run { doOutput = true; outputStream.write(form.toByteArray()); inputStream.close() }
        val recycler = openBeranda().findViewById<RecyclerView>(R.id.recyclerViewPju)
        val adapter = recycler.adapter as PjuAdapter
        // Two holders made by hand. One keeps record 0; the other is bound to record 0 and then
        // rebound to record 1, as RecyclerView does when it reuses a card.
        val (shown, recycled) = List(2) { adapter.createViewHolder(recycler, 0) }
        adapter.bindViewHolder(shown, 0)
        adapter.bindViewHolder(recycled, 0)
        adapter.bindViewHolder(recycled, 1)
        val photo = { holder: PjuAdapter.PjuViewHolder -> holder.binding.imageViewFoto1.drawable }
        // Taken right after binding: the first is what shows while the photo loads, the second is
        // the image for a record without photos.
        val (loading, noPhoto) = photo(shown) to photo(recycled)
        // Both loads of the photo finish together: once one card shows it, the other's would have too.
        idleUntil { photo(shown) !== loading }
        // The recycled holder still holds the very drawable object it had right after binding
        // record 1, so the load from its earlier binding never replaced it.
        assertSame(noPhoto, photo(recycled))
    }

    @Test
    fun errorStatusShowsTheServerMessage() {
        // An officer id the backend doesn't know gets an error status.
        loginPrefs(id = "99")
        val activity = openBeranda()
        assertEquals("Petugas tidak ditemukan", ShadowToast.getTextOfLatestToast())
        // On that error the list is hidden and the server's message is toasted.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.recyclerViewPju).visibility)
    }

    @Test
    fun pararelKwhIsHighlightedOnlyOnTheMainPoleAndUnknownConditionIsGrey() {
        // Builds a "KWH Pararel" record with idpel "777" and the given pole status and condition,
        // so both records share that IDPEL.
        fun pju(id: String, status: String, kondisi: String?) = PjuData(id, "1", "Budi", "-7.3,108.2", "Jl", "777", "",
            "", "", "", "", kondisi, "KWH Pararel", status, "", "", "", "", "")
        val list = listOf(pju("1", "Tiang Utama", "Menyala Normal"), pju("2", "Tiang Cabang", null))
        // Serves only as a Context for the RecyclerView and the inflated cards.
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val recycler = RecyclerView(activity).apply { layoutManager = androidx.recyclerview.widget.LinearLayoutManager(activity) }
        val adapter = PjuAdapter(list)
        val holders = list.indices.map { i -> adapter.createViewHolder(recycler, 0).also { adapter.bindViewHolder(it, i) } }
        assertEquals(listOf(true, false), holders.map { it.itemView.highlighted() })
        assertEquals("Tidak Diketahui", (holders[1].itemView.findViewById<Chip>(R.id.chipKondisi)).text.toString())
    }
}
