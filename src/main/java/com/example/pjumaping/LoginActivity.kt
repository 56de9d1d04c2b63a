/*
 * First screen. A stored id_petugas in login_prefs sends the officer straight to MainActivity;
 * otherwise the form posts username and password via kirimForm and, on success, stores id, name
 * and password before opening MainActivity. Both paths finish this activity, so Back from
 * MainActivity doesn't come here.
 */
package com.example.pjumaping

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.example.pjumaping.databinding.ActivityLoginBinding

class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A saved login skips the form.
        if (getSharedPreferences("login_prefs", Context.MODE_PRIVATE).getString("id_petugas", null) != null) {
            bukaMainActivity()
            // Returning before inflating leaves binding unset, so nothing on this path may touch
            // it.
            return
        }
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.btnLogin.setOnClickListener { login() }
    }

    private fun login() {
        val username = binding.edtUsername.text.toString().trim()
        val password = binding.edtPassword.text.toString()
        val params = mapOf(Konfigurasi.KEY_USERNAME to username, Konfigurasi.KEY_PASSWORD to password)
        kirimForm(Konfigurasi.URL_LOGIN_PETUGAS, params) { jsonObject ->
            val data = jsonObject.getJSONObject("data")
            getSharedPreferences("login_prefs", Context.MODE_PRIVATE).edit()
                .putString("id_petugas", data.getString("id_petugas"))
                .putString("nama_petugas", data.getString("nama_petugas"))
                .putString("password", password)
                .apply()
            bukaMainActivity()
        }
    }

    private fun bukaMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
