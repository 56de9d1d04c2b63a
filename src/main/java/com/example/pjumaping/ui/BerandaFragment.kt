/*
 * Shows the field officer's PJU survey records and lets the officer filter them through a bottom
 * sheet. Filter choices are saved as strings in the "FilterPrefs" SharedPreferences, and both the
 * apply button and onResume read those values and pass them to loadPjuData. loadPjuData needs an
 * officer id from "login_prefs", then calls fetchPjuData on the IO dispatcher and hands it this
 * fragment. parseAndDisplayData takes a JSON response, fills the shared pjuList, updates the
 * summary texts and switches between the list, empty and error states.
 */
package com.example.pjumaping.ui

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.pjumaping.PjuData
import com.example.pjumaping.R
import com.example.pjumaping.databinding.FragmentBerandaBinding
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class BerandaFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView, so any use of binding outside that
     * window throws a NullPointerException.
     */
    private var _binding: FragmentBerandaBinding? = null
    private val binding get() = _binding!!

    /**
     * Assigned the first time updateRecyclerView finds the RecyclerView without an adapter.
     */
    private lateinit var pjuAdapter: PjuAdapter
    /**
     * The adapter holds this same list, which is cleared and refilled in place, so
     * notifyDataSetChanged is enough to show new data.
     */
    private val pjuList = ArrayList<PjuData>()

    /**
     * All four filter values are stored as strings, including the boolean, which is written as
     * "true" or "false".
     */
    companion object {
        private const val PREFS_FILTER_NAME  = "FilterPrefs"
        private const val KEY_IS_KESELURUHAN = "key_is_keseluruhan"
        private const val KEY_TANGGAL_MULAI  = "key_tanggal_mulai"
        private const val KEY_TANGGAL_SAMPAI = "key_tanggal_sampai"
        private const val KEY_NOMOR_IDPEL    = "key_nomor_idpel"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentBerandaBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.recyclerViewPju.layoutManager = LinearLayoutManager(context)
        setupFilterButton()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    private fun updateRecyclerView() {
        // A view rebuilt after onDestroyView has no adapter, so a new adapter is built over the
        // existing list instead of notifying the old one.
        if (binding.recyclerViewPju.adapter == null) {
            pjuAdapter = PjuAdapter(pjuList)
            binding.recyclerViewPju.adapter = pjuAdapter
        } else {
            pjuAdapter.notifyDataSetChanged()
        }
    }

    private fun setupFilterButton() {
        binding.btnFilterPendataan.setOnClickListener {
            showFilterBottomSheet()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun showFilterBottomSheet() {
        val dialog = BottomSheetDialog(requireContext(), R.style.AppBottomSheetDialogTheme)
        val bottomSheetView = layoutInflater.inflate(R.layout.bottom_sheet_filter_pendataan, null)
        dialog.setContentView(bottomSheetView)

        val radioKeseluruhan = bottomSheetView.findViewById<RadioButton>(R.id.radioKeseluruhan)
        val radioHariIni = bottomSheetView.findViewById<RadioButton>(R.id.radioHariIni)
        val etDariMulai = bottomSheetView.findViewById<TextInputEditText>(R.id.etDariMulai)
        val etSampai = bottomSheetView.findViewById<TextInputEditText>(R.id.etSampai)
        val etIdpelSpesifik = bottomSheetView.findViewById<TextInputEditText>(R.id.etIdpelSpesifik)
        val radioIdpelKosong = bottomSheetView.findViewById<RadioButton>(R.id.radioIdpelKosong)
        val btnTerapkan = bottomSheetView.findViewById<MaterialButton>(R.id.btnTerapkan)
        val btnClose = bottomSheetView.findViewById<View>(R.id.btnFilterPendataan2)

        val prefsFilter = requireActivity().getSharedPreferences(PREFS_FILTER_NAME, Context.MODE_PRIVATE)
        // If the key has never been written, the "true" default selects the "all data" option; any
        // other stored text becomes false.
        val isKeseluruhanSaved = prefsFilter.getString(KEY_IS_KESELURUHAN, "true").toBoolean()
        val tanggalMulaiSaved = prefsFilter.getString(KEY_TANGGAL_MULAI, "") ?: ""
        val tanggalSampaiSaved = prefsFilter.getString(KEY_TANGGAL_SAMPAI, "") ?: ""
        val nomorIdpelSaved = prefsFilter.getString(KEY_NOMOR_IDPEL, "") ?: ""

        if (isKeseluruhanSaved) {
            radioKeseluruhan.isChecked = true
        } else {
            val todayString = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().time)
            // A saved range whose start and end both equal today's date in yyyy-MM-dd form is
            // shown as the "today" option instead of as two explicit dates.
            if (tanggalMulaiSaved == todayString && tanggalSampaiSaved == todayString) {
                radioHariIni.isChecked = true
            } else {
                etDariMulai.setText(tanggalMulaiSaved)
                etSampai.setText(tanggalSampaiSaved)
            }
        }

        // "kosong" is a stored marker for the empty-IDPEL option, not a real IDPEL, and an empty
        // string means no IDPEL filter.
        if (nomorIdpelSaved == "kosong") {
            radioIdpelKosong.isChecked = true
        } else if (nomorIdpelSaved.isEmpty()) {
            radioIdpelKosong.isChecked = false
            etIdpelSpesifik.text = null
        } else {
            etIdpelSpesifik.setText(nomorIdpelSaved)
        }

        // The two preset radios are unchecked by hand rather than by a group, and picking either
        // one clears the custom dates.
        radioKeseluruhan.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                radioHariIni.isChecked = false
                // Clearing the dates does not uncheck the radio that was just picked, because the
                // date watcher ignores empty text.
                clearDates(etDariMulai, etSampai)
            }
        }
        radioHariIni.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                radioKeseluruhan.isChecked = false
                clearDates(etDariMulai, etSampai)
            }
        }

        // Typing a custom date range deselects the preset options
        val dateTextWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (!s.isNullOrEmpty()) {
                    radioKeseluruhan.isChecked = false
                    radioHariIni.isChecked = false
                }
            }
        }
        etDariMulai.addTextChangedListener(dateTextWatcher)
        etSampai.addTextChangedListener(dateTextWatcher)

        // The picker always opens on the current date, not on the date already in the field.
        val datePicker = { editText: EditText ->
            val calendar = Calendar.getInstance()
            DatePickerDialog(requireContext(), { _, year, month, dayOfMonth ->
                val selectedDate = Calendar.getInstance()
                // The month from the dialog is zero-based, as Calendar expects, so it is passed
                // through unchanged.
                selectedDate.set(year, month, dayOfMonth)
                val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                editText.setText(format.format(selectedDate.time))
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
        }

        etDariMulai.setOnClickListener { datePicker(etDariMulai) }
        etSampai.setOnClickListener { datePicker(etSampai) }

        radioIdpelKosong.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                etIdpelSpesifik.text = null
            }
        }
        // Typing a specific IDPEL deselects the "kosong" option
        etIdpelSpesifik.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (!s.isNullOrEmpty()) {
                    radioIdpelKosong.isChecked = false
                }
            }
        })

        btnClose.setOnClickListener { dialog.dismiss() }

        // "today" takes priority over typed dates, and typed dates are kept if either field has
        // text, so one end of a range can be saved empty.
        btnTerapkan.setOnClickListener {
            // With no radio checked and both date fields empty, this stores "false" with two empty
            // dates, and the sheet later reopens with no option selected.
            val newIsKeseluruhan = radioKeseluruhan.isChecked.toString()
            var newTanggalMulai = ""
            var newTanggalSampai = ""
            var newNomorIdpel = ""

            if (radioHariIni.isChecked) {
                val todayString = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().time)
                newTanggalMulai = todayString
                newTanggalSampai = todayString
            } else if (!etDariMulai.text.isNullOrBlank() || !etSampai.text.isNullOrBlank()) {
                newTanggalMulai = etDariMulai.text.toString()
                newTanggalSampai = etSampai.text.toString()
            }

            if (radioIdpelKosong.isChecked) {
                newNomorIdpel = "kosong"
            } else if (!etIdpelSpesifik.text.isNullOrBlank()) {
                newNomorIdpel = etIdpelSpesifik.text.toString()
            }

            // apply() writes in the background, but the new values are also passed straight to
            // loadPjuData, so the reload does not wait for the write.
            prefsFilter.edit().apply {
                putString(KEY_IS_KESELURUHAN, newIsKeseluruhan)
                putString(KEY_TANGGAL_MULAI, newTanggalMulai)
                putString(KEY_TANGGAL_SAMPAI, newTanggalSampai)
                putString(KEY_NOMOR_IDPEL, newNomorIdpel)
                apply()
            }

            loadPjuData(newIsKeseluruhan, newTanggalMulai, newTanggalSampai, newNomorIdpel)
            dialog.dismiss()
        }

        dialog.show()
    }

    private fun clearDates(etDariMulai: TextInputEditText, etSampai: TextInputEditText) {
        etDariMulai.text = null
        etSampai.text = null
    }

    private fun loadPjuData(isKeseluruhan: String, tanggalMulai: String, tanggalSampai: String, nomorIdpel: String) {
        showLoading(true)
        // The officer id comes from a separate login preferences file that this fragment only
        // reads.
        val prefsLogin = requireActivity().getSharedPreferences("login_prefs", Context.MODE_PRIVATE)
        val idPetugas = prefsLogin.getString("id_petugas", null)

        // Without an id no request is made, and the spinner is hidden before the error toast is
        // shown.
        if (idPetugas == null) {
            showLoading(false)
            showErrorState("Gagal memuat data: ID Petugas tidak ditemukan.")
            return
        }

        // lifecycleScope follows the fragment's lifecycle, not its view's, so this coroutine is
        // cancelled only when the fragment itself is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            fetchPjuData(
                idPetugas = idPetugas,
                isKeseluruhan = isKeseluruhan,
                tanggalMulai = tanggalMulai,
                tanggalSampai = tanggalSampai,
                nomorIdpel = nomorIdpel,
                fragment = this@BerandaFragment // 'this' merujuk ke instance BerandaFragment saat ini
            )
        }
    }

    fun parseAndDisplayData(jsonString: String) {
        try {
            val jsonObject = JSONObject(jsonString)
            // Any status other than "success" shows the server's "message" text. A missing key
            // here or in any item throws and ends in the catch below.
            if (jsonObject.getString("status") == "success") {
                val jmlMendata = jsonObject.getString("jumlah_mendata")
                val jmlKontribusi = jsonObject.getDouble("kontribusi")
                val dataArray = jsonObject.getJSONArray("data")
                // The old rows are cleared before parsing, so a response that fails partway
                // through the array leaves only the rows read so far.
                pjuList.clear()
                binding.txtJmlPendataan.text = jmlMendata
                // Formatted to one decimal with a percent sign, for example 12.345 becomes
                // "12.3%".
                binding.txtPersenKontribusi.text = String.format(Locale.US, "%.1f%%", jmlKontribusi)
                if (dataArray.length() > 0) {
                    for (i in 0 until dataArray.length()) {
                        val item = dataArray.getJSONObject(i)
                        // The nineteen fields are passed by position, so this order must match the
                        // PjuData constructor parameters.
                        val pjuData = PjuData(
                            item.getString("id"),
                            item.getString("id_petugas"),
                            item.getString("nama_petugas"),
                            item.getString("koordinat"),
                            item.getString("alamat"),
                            item.getString("idpel"),
                            item.getString("idpel_terdekat"),
                            item.getString("jenis_pju"),
                            item.getString("tipe_tiang"),
                            item.getString("jenis_lampu"),
                            item.getString("daya_lampu"),
                            item.getString("kondisi_pju"),
                            item.getString("jenis_kwh_meter"),
                            item.getString("status_kwh_pararel"),
                            item.getString("daya_kwh"),
                            item.getString("foto1"),
                            item.getString("foto2"),
                            item.getString("foto3"),
                            item.getString("catatan")
                        )
                        pjuList.add(pjuData)
                    }
                    updateRecyclerView()
                    showSuccessState()
                } else {
                    showEmptyState()
                }
            } else {
                showErrorState(jsonObject.getString("message"))
            }
        } catch (e: Exception) {
            // Any exception, JSON or otherwise, is logged and turned into a toast that includes
            // the exception message.
            Log.e("BerandaFragmentError", "JSON parsing error: ${e.message}")
            showErrorState("Format data tidak sesuai atau error: ${e.message}")
        }
    }

    /**
     * Runs each time the fragment resumes, so returning to this screen reloads the list with the
     * last saved filter.
     */
    override fun onResume() {
        super.onResume()
        val prefsFilter = requireActivity().getSharedPreferences(PREFS_FILTER_NAME, Context.MODE_PRIVATE)
        // Same defaults as the bottom sheet, so a first launch loads all data with no date or
        // IDPEL filter.
        val isKeseluruhan = prefsFilter.getString(KEY_IS_KESELURUHAN, "true") ?: "true"
        val tanggalMulai = prefsFilter.getString(KEY_TANGGAL_MULAI, "") ?: ""
        val tanggalSampai = prefsFilter.getString(KEY_TANGGAL_SAMPAI, "") ?: ""
        val nomorIdpel = prefsFilter.getString(KEY_NOMOR_IDPEL, "") ?: ""

        loadPjuData(isKeseluruhan, tanggalMulai, tanggalSampai, nomorIdpel)
    }

    /**
     * Hiding the spinner leaves the list hidden; only showSuccessState makes the list visible
     * again.
     */
    fun showLoading(isLoading: Boolean) {
        if (isLoading) {
            binding.progressBar.visibility = View.VISIBLE
            binding.recyclerViewPju.visibility = View.GONE
        } else {
            binding.progressBar.visibility = View.GONE
        }
    }

    private fun showSuccessState() {
        binding.recyclerViewPju.visibility = View.VISIBLE
    }

    /**
     * Used both for failed responses and for a missing officer id, and in both cases the list is
     * hidden.
     */
    fun showErrorState(message: String) {
        binding.recyclerViewPju.visibility = View.GONE
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    private fun showEmptyState() {
        binding.recyclerViewPju.visibility = View.GONE
        Toast.makeText(context, "Tidak ada data untuk filter yang diterapkan", Toast.LENGTH_SHORT).show()
    }
}
