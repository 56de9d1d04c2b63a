package com.example.pjumaping

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.example.pjumaping.databinding.ActivityEditProfileBinding
import org.json.JSONException
import org.json.JSONObject

class EditProfile : AppCompatActivity() {

    private lateinit var binding: ActivityEditProfileBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEditProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val idPetugas = intent.getStringExtra("id_petugas") ?: ""
        binding.edtNamaPetugas.setText(intent.getStringExtra("nama_petugas"))
        binding.edtPassword.setText(intent.getStringExtra("password"))
        binding.btnSimpanProfil.setOnClickListener { simpan(idPetugas) }
    }

    private fun simpan(idPetugas: String) {
        val nama = binding.edtNamaPetugas.text.toString().trim()
        val password = binding.edtPassword.text.toString()

        val stringRequest = object : StringRequest(
            Request.Method.POST,
            Konfigurasi.URL_EDIT_PROFIL,
            Response.Listener { response ->
                try {
                    val jsonObject = JSONObject(response)
                    Toast.makeText(this, jsonObject.getString("message"), Toast.LENGTH_LONG).show()
                    if (jsonObject.getString("status") == "success") {
                        getSharedPreferences("login_prefs", Context.MODE_PRIVATE).edit()
                            .putString("nama_petugas", nama)
                            .putString("password", password)
                            .apply()
                        finish()
                    }
                } catch (e: JSONException) {
                    Toast.makeText(this, "Gagal memproses respons: " + e.message, Toast.LENGTH_LONG).show()
                }
            },
            Response.ErrorListener { error ->
                Toast.makeText(this, "Gagal terhubung ke server: " + error.message, Toast.LENGTH_LONG).show()
            }
        ) {
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params[Konfigurasi.KEY_ID_PETUGAS] = idPetugas
                params["nama_petugas"] = nama
                params[Konfigurasi.KEY_PASSWORD] = password
                return params
            }
        }
        Volley.newRequestQueue(this).add(stringRequest)
    }
}
