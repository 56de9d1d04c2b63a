/*
 * Loads the Beranda list for one officer and filter. The blocking POST runs in postForm on the
 * caller's thread, and every view change goes through the fragment's own methods on the main
 * thread.
 */
package com.example.pjumaping.ui

import com.example.pjumaping.Konfigurasi
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs on Dispatchers.IO: POSTs the filter to the server, then hands the body (or the failure) to
 * the fragment on the main thread, while its view still exists.
 */
suspend fun fetchPjuData(
    idPetugas: String,
    isKeseluruhan: String,
    tanggalMulai: String,
    tanggalSampai: String,
    nomorIdpel: String,
    fragment: BerandaFragment
) {
    val params = mapOf(
        Konfigurasi.KEY_ID_PETUGAS to idPetugas,
        "is_keseluruhan" to isKeseluruhan,
        "tanggal_mulai" to tanggalMulai,
        "tanggal_sampai" to tanggalSampai,
        "nomor_idpel" to nomorIdpel
    )
    // Only an IOException becomes a failure. HttpURLConnection also throws one from getInputStream
    // for a status of 400 or above, so such replies show the error state too.
    val result = try {
        Result.success(postForm(Konfigurasi.URL_TAMPIL_MAP_PENDATAAN_BY_PETUGAS, params))
    } catch (e: IOException) {
        Result.failure(e)
    }
    withContext(Dispatchers.Main) {
        // The fragment may have been detached while the request ran; in that case the result is
        // dropped.
        if (fragment.isAdded && fragment.view != null) {
            fragment.showLoading(false)
            result.onSuccess { fragment.parseAndDisplayData(it) }
                .onFailure { fragment.showErrorState("Gagal terhubung ke server: ${it.message}") }
        }
    }
}

private fun postForm(url: String, params: Map<String, String>): String {
    // Each key and value is URL-encoded, so a space becomes "+" and an "&" inside a value becomes
    // "%26" instead of starting a new field.
    val body = params.entries.joinToString("&") { (key, value) ->
        URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")
    }
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
        connection.outputStream.use { it.write(body.toByteArray()) }
        return connection.inputStream.bufferedReader().use { it.readText() }
    } finally {
        // Runs whether the write or the read throws.
        connection.disconnect()
    }
}
