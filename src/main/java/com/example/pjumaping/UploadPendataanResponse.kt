/*
 * Processes the server's upload reply: it closes the dialog and toasts the returned message, and
 * on status "success" it reopens MainActivity with a refresh flag.
 */
package com.example.pjumaping

import android.content.Intent
import android.widget.Toast
import org.json.JSONException
import org.json.JSONObject

fun handleUploadResponse(detail: DetailPendataan, response: String) {
    detail.loadingDialog.dismiss()
    try {
        val jObj = JSONObject(response)
        val status = jObj.getString("status")
        val message = jObj.getString("message")

        Toast.makeText(detail, message, Toast.LENGTH_LONG).show()

        if (status == "success") {
            val intent = Intent(detail, MainActivity::class.java).apply {
                putExtra("REFRESH_DATA", true)
                // CLEAR_TOP drops activities above an existing MainActivity instead of stacking
                // another copy on it.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            detail.startActivity(intent)
            detail.finish()
        }
    } catch (e: JSONException) {
        // A reply that is not JSON, or that lacks status or message, ends here, and the dialog is
        // already closed.
        Toast.makeText(detail, "Gagal memproses respons: " + e.message, Toast.LENGTH_LONG).show()
    }
}
