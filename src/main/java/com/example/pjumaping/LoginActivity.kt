package com.example.pjumaping

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.example.pjumaping.databinding.ActivityLoginBinding
import org.json.JSONException
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A saved login skips the form.
        if (getSharedPreferences("login_prefs", Context.MODE_PRIVATE).getString("id_petugas", null) != null) {
            bukaMainActivity()
            return
        }
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.btnLogin.setOnClickListener { login() }
    }

    private fun login() {
        val username = binding.edtUsername.text.toString().trim()
        val password = binding.edtPassword.text.toString()
        if (username.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Username dan password wajib diisi.", Toast.LENGTH_SHORT).show()
            return
        }

        val stringRequest = object : StringRequest(
            Request.Method.POST,
            Konfigurasi.URL_LOGIN_PETUGAS,
            Response.Listener { response ->
                try {
                    val jsonObject = JSONObject(response)
                    if (jsonObject.getString("status") == "success") {
                        val data = jsonObject.getJSONObject("data")
                        getSharedPreferences("login_prefs", Context.MODE_PRIVATE).edit()
                            .putString("id_petugas", data.getString("id_petugas"))
                            .putString("nama_petugas", data.getString("nama_petugas"))
                            .putString("password", password)
                            .apply()
                        bukaMainActivity()
                    } else {
                        Toast.makeText(this, jsonObject.getString("message"), Toast.LENGTH_LONG).show()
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
                params[Konfigurasi.KEY_USERNAME] = username
                params[Konfigurasi.KEY_PASSWORD] = password
                return params
            }
        }
        Volley.newRequestQueue(this).add(stringRequest)
    }

    private fun bukaMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
