package com.example.pjumaping

object Konfigurasi {
    // The system property "pju.baseUrl" points the app at another server (runs here use the
    // stand-in server on this machine); without it the app talks to its own server.
    val BASE_URL: String = System.getProperty("pju.baseUrl", "https://api.mapping.example/")
    val BASE_URL_UPLOADS = BASE_URL + "/"

    // Endpoint URL
    val URL_LOGIN_PETUGAS = BASE_URL + "loginpetugas"
    /**
     * Paths are appended directly, so BASE_URL must keep its trailing slash: "…/" +
     * "loginpetugas".
     */
    val URL_TAMPIL_MAP_PENDATAAN_ALL = BASE_URL + "tampilmappendataanall"
    val URL_TAMPIL_MAP_PENDATAAN_BY_PETUGAS = BASE_URL + "tampilmappendataanbypetugas"
    val URL_TAMBAH_PENDATAAN = BASE_URL + "tambahpendataan"
    val URL_UPDATE_PENDATAAN = BASE_URL + "updatependataan"
    val URL_HAPUS_PENDATAAN = BASE_URL + "hapuspendataan"
    val URL_EDIT_PROFIL = BASE_URL + "updateprofile"
    val URL_CEK_UPDATE = BASE_URL + "cekupdate"

    // --- KUNCI PARAMETER (KEY NAMES) ---
    const val KEY_USERNAME = "username"
    const val KEY_PASSWORD = "password"
    /**
     * These strings are the form field names the server reads, so renaming one breaks the match.
     */
    const val KEY_ID = "id"
    const val KEY_ID_PETUGAS = "id_petugas"
    const val KEY_KOORDINAT = "koordinat"
    const val KEY_ALAMAT = "alamat"
    const val KEY_IDPEL = "idpel"
    const val KEY_IDPEL_TERDEKAT = "idpel_terdekat"
    const val KEY_JENIS_PJU = "jenis_pju"
    const val KEY_TIPE_TIANG = "tipe_tiang"
    const val KEY_JENIS_LAMPU = "jenis_lampu"
    const val KEY_DAYA_LAMPU = "daya_lampu"
    const val KEY_KONDISI_PJU = "kondisi_pju"
    const val KEY_JENIS_KWH_METER = "jenis_kwh_meter"
    /**
     * The spelling "pararel" is part of the field name and must match the server exactly.
     */
    const val KEY_STATUS_KWH_PARAREL = "status_kwh_pararel"
    const val KEY_DAYA_KWH = "daya_kwh"
    const val KEY_CATATAN = "catatan"
    /**
     * The foto keys are omitted when there is no image, not sent empty.
     */
    const val KEY_FOTO1 = "foto1"
    const val KEY_FOTO2 = "foto2"
    const val KEY_FOTO3 = "foto3"
}
