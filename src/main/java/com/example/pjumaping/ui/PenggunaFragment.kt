/*
 * Shows the logged-in officer's profile screen: it reads the "login_prefs" shared preferences for
 * the displayed name and the edit-profile extras, asks a server whether a newer build exists, and
 * handles logout. The view binding exists only between onCreateView and onDestroyView, while the
 * Volley queue lives until onDestroy, so network callbacks can arrive after the views are gone and
 * must check before touching them. Edit profile hands the stored id, name and password to
 * EditProfile as extras, and onResume rereads the name afterwards. Logout wipes the preferences
 * before starting LoginActivity in a fresh task.
 */
package com.example.pjumaping.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.example.pjumaping.EditProfile
import com.example.pjumaping.Konfigurasi
import com.example.pjumaping.LoginActivity
import com.example.pjumaping.databinding.FragmentPenggunaBinding
import org.json.JSONException
import org.json.JSONObject

class PenggunaFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; the binding getter throws
     * NullPointerException outside that window, so anything that may run later must test _binding
     * or isAdded first.
     */
    private var _binding: FragmentPenggunaBinding? = null
    private val binding get() = _binding!!

    // One queue for the update checks, stopped when the fragment is destroyed.
    private var requestQueue: RequestQueue? = null

    companion object {
        /**
         * Sent as the versi_sekarang form field on every update check.
         */
        const val CURRENT_APP_VERSION = "1.3.1" // Ganti dengan versi aplikasi Anda saat ini
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FragmentPenggunaBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The role label is fixed text and is not read from the stored login data.
        binding.txtRolePengguna.text = "Petugas"

        binding.btnLogout.setOnClickListener {
            showLogoutConfirmationDialog()
        }

        binding.btnCekUpdate.setOnClickListener {
            cekUpdate()
        }

        binding.btnEditProfil.setOnClickListener {
            // Keys that are absent come back as empty strings, and those are passed to EditProfile
            // unchanged.
            val sharedPref = requireActivity().getSharedPreferences("login_prefs", Context.MODE_PRIVATE)
            val idPetugas = sharedPref.getString("id_petugas", "")
            val namaPetugas = sharedPref.getString("nama_petugas", "")
            val password = sharedPref.getString("password", "")

            if (idPetugas != null && namaPetugas != null && password != null) {
                val intent = Intent(requireContext(), EditProfile::class.java)
                intent.putExtra("id_petugas", idPetugas)
                intent.putExtra("nama_petugas", namaPetugas)
                intent.putExtra("password", password)
                startActivity(intent)
            } else {
                Toast.makeText(requireContext(), "Data pengguna tidak ditemukan.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun cekUpdate() {
        // Any download panel from an earlier check is hidden first, so a failed or empty check
        // leaves no stale link on screen.
        Toast.makeText(requireContext(), "Mengecek pembaruan...", Toast.LENGTH_SHORT).show()
        binding.layoutDownloadInfo.visibility = View.GONE

        val url = Konfigurasi.URL_CEK_UPDATE

        // An anonymous subclass is used so that getParams can supply the POST form body.
        val stringRequest = object : StringRequest(
            Request.Method.POST,
            url,
            Response.Listener { response ->
                // The answer can land after onDestroyView, when binding would throw.
                if (_binding == null) return@Listener
                try {
                    val jsonObject = JSONObject(response)
                    // getBoolean, getJSONArray and getString throw JSONException on a missing or
                    // wrongly typed key, and the catch below turns that into a toast.
                    val sukses = jsonObject.getBoolean("success")

                    if (sukses) {
                        val dataArray = jsonObject.getJSONArray("data")
                        // Only the first array element is read; a successful answer with an empty
                        // array is reported as no update found.
                        if (dataArray.length() > 0) {
                            val dataObject = dataArray.getJSONObject(0)
                            // The message comes from the top-level object, while the link comes
                            // from the first data element.
                            val message = jsonObject.getString("message")
                            val linkDownload = dataObject.getString("link_download")

                            binding.layoutDownloadInfo.visibility = View.VISIBLE
                            binding.lblMessage.text = message

                            // The click listener is replaced on each successful check, so the
                            // button always opens the most recent link.
                            binding.btnDownload.setOnClickListener {
                                // startActivity throws ActivityNotFoundException when no installed
                                // app can view the parsed URI, which the catch reports instead of
                                // crashing.
                                try {
                                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(linkDownload))
                                    startActivity(intent)
                                } catch (e: Exception) {
                                    Toast.makeText(requireContext(), "Gagal membuka link download.", Toast.LENGTH_SHORT).show()
                                    Log.e("CekUpdate", "Error membuka link: ${e.message}")
                                }
                            }
                        } else {
                            Toast.makeText(requireContext(), "Tidak ada data pembaruan yang ditemukan.", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        // On failure the server's own message is shown as it is, in a long toast.
                        val message = jsonObject.getString("message")
                        Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
                    }
                } catch (e: JSONException) {
                    Toast.makeText(requireContext(), "Gagal memproses data dari server.", Toast.LENGTH_SHORT).show()
                    Log.e("CekUpdate", "JSON Parsing Error: ${e.message}", e)
                }
            },
            Response.ErrorListener { error ->
                if (isAdded) Toast.makeText(requireContext(), "Gagal terhubung ke server: ${error.message}", Toast.LENGTH_SHORT).show()
                Log.e("CekUpdate", "Volley Error: ${error.message}")
            }
        ) {
            // Volley calls this while building the POST body, encoding the map as form fields.
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["versi_sekarang"] = CURRENT_APP_VERSION
                return params
            }
        }

        // The queue is created on the first check and reused afterwards; onDestroy stops its
        // dispatchers.
        val requestQueue = this.requestQueue ?: Volley.newRequestQueue(requireContext()).also { this.requestQueue = it }
        requestQueue.add(stringRequest)
    }

    private fun showLogoutConfirmationDialog() {
        AlertDialog.Builder(requireContext())
            .setTitle("Konfirmasi Logout")
            .setMessage("Apakah Anda yakin ingin keluar dari aplikasi?")
            .setPositiveButton("Ya, Logout") { _, _ ->
                performLogout()
            }
            .setNegativeButton("Batal", null)
            .show()
    }

    private fun performLogout() {
        val sharedPref = requireActivity().getSharedPreferences("login_prefs", Context.MODE_PRIVATE)
        // clear removes every key in the file, not only the login ones; apply writes to disk
        // asynchronously, but the in-memory copy is already empty.
        with(sharedPref.edit()) {
            clear()
            apply()
        }

        val intent = Intent(activity, LoginActivity::class.java)
        // NEW_TASK together with CLEAR_TASK removes every activity in the task, so Back cannot
        // return to this screen after logout.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        requireActivity().finish()
    }

    // Read on each resume, so a name changed in EditProfile shows on return.
    override fun onResume() {
        super.onResume()
        val sharedPref = requireActivity().getSharedPreferences("login_prefs", Context.MODE_PRIVATE)
        // The fallback text is shown when no name has been stored.
        val namaPetugas = sharedPref.getString("nama_petugas", "Nama Petugas tidak dikenal")
        binding.txtNamaPengguna.text = namaPetugas
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment holds no destroyed views while it sits in the back
        // stack.
        _binding = null
    }

    override fun onDestroy() {
        super.onDestroy()
        requestQueue?.stop()
    }
}
