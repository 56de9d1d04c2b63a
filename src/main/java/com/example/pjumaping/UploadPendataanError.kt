/*
 * Ends a failed upload by closing the loading dialog, then shows the Volley error message in a
 * long toast and logs it.
 */
package com.example.pjumaping

import android.util.Log
import android.widget.Toast
import com.android.volley.VolleyError

fun handleUploadError(detail: DetailPendataan, error: VolleyError) {
    detail.loadingDialog.dismiss()
    Toast.makeText(detail, "Gagal terhubung ke server: " + error.message, Toast.LENGTH_LONG).show()
    Log.e("uploadPendataan", "Volley Error: " + error.message)
}
