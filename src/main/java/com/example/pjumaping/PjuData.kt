package com.example.pjumaping

import java.io.Serializable

// One PJU record as the server sends it; the names match its JSON keys, which Gson reads.
data class PjuData(
    val id: String,
    val id_petugas: String,
    val nama_petugas: String?,
    val koordinat: String,
    val alamat: String?,
    val idpel: String?,
    val idpel_terdekat: String?,
    val jenis_pju: String?,
    val tipe_tiang: String?,
    val jenis_lampu: String?,
    val daya_lampu: String?,
    val kondisi_pju: String?,
    val jenis_kwh_meter: String?,
    val status_kwh_pararel: String?,
    val daya_kwh: String?,
    val foto1: String?,
    val foto2: String?,
    val foto3: String?,
    val catatan: String?
) : Serializable
