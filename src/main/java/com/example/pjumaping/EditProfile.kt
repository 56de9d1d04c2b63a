/*
 * Lets the officer change name and password. The form starts from the intent's extras and goes out
 * through kirimForm, and only a success answer updates login_prefs and closes the screen. A
 * refusal or a network error leaves both the stored login and the open form as they were.
 */
package com.example.pjumaping

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.pjumaping.databinding.ActivityEditProfileBinding

class EditProfile : AppCompatActivity() {

    private lateinit var binding: ActivityEditProfileBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEditProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing extra still posts, with an empty id_petugas.
        val idPetugas = intent.getStringExtra("id_petugas") ?: ""
        binding.edtNamaPetugas.setText(intent.getStringExtra("nama_petugas"))
        binding.edtPassword.setText(intent.getStringExtra("password"))
        binding.btnSimpanProfil.setOnClickListener { simpan(idPetugas) }
    }

    private fun simpan(idPetugas: String) {
        // The name is trimmed, but the password is sent and stored exactly as typed, spaces
        // included.
        val nama = binding.edtNamaPetugas.text.toString().trim()
        val password = binding.edtPassword.text.toString()
        val params = mapOf(Konfigurasi.KEY_ID_PETUGAS to idPetugas, "nama_petugas" to nama, Konfigurasi.KEY_PASSWORD to password)
        kirimForm(Konfigurasi.URL_EDIT_PROFIL, params) { jsonObject ->
            Toast.makeText(this, jsonObject.getString("message"), Toast.LENGTH_LONG).show()
            // The profile screen reads the saved name again when it resumes.
            getSharedPreferences("login_prefs", Context.MODE_PRIVATE).edit()
                .putString("nama_petugas", nama)
                .putString("password", password)
                .apply()
            finish()
        }
    }
}
