/*
 * Shared by the login and profile screens. The receiver activity serves as the context for the
 * toasts and for the request queue made on each call.
 */
package com.example.pjumaping

import android.app.Activity
import android.widget.Toast
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import org.json.JSONException
import org.json.JSONObject

/**
 * POSTs a form with Volley. An answer with status "success" goes to onSuccess; any other shows the
 * server's message, as does a failure to reach it.
 */
fun Activity.kirimForm(url: String, params: Map<String, String>, onSuccess: (JSONObject) -> Unit) {
    val stringRequest = object : StringRequest(
        Request.Method.POST,
        url,
        Response.Listener { response ->
            try {
                val jsonObject = JSONObject(response)
                // A missing "status" or "message" key throws JSONException and lands in the same
                // catch as unparseable text. So does a JSONException thrown by onSuccess, since it
                // runs inside the try.
                if (jsonObject.getString("status") == "success") {
                    onSuccess(jsonObject)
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
        // Volley form-encodes this map into the POST body.
        override fun getParams(): Map<String, String> = params
    }
    Volley.newRequestQueue(this).add(stringRequest)
}
