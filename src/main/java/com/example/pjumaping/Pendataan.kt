/*
 * Keeps the parent's onCreate and save path; only where the form's values come from and the
 * endpoint differ.
 */
package com.example.pjumaping

// A new record for the spot picked on the map: DetailPendataan's form, filled from MenuFragment's
// extras and sent to the add endpoint.
class Pendataan : DetailPendataan() {

    override val urlSimpan: String
        get() = Konfigurasi.URL_TAMBAH_PENDATAAN

    /**
     * idPju stays empty and no photos load. The coordinates are joined with a comma, so -7.33 and
     * 108.223 give "-7.33,108.223".
     */
    override fun isiForm() {
        // MenuFragment puts the coordinates as Serializable.
        val latitude = intent.getSerializableExtra("LATITUDE") as Double
        val longitude = intent.getSerializableExtra("LONGITUDE") as Double
        koordinat = "$latitude,$longitude"
        idPetugas = intent.getStringExtra("ID_PETUGAS") ?: ""
        binding.DetailtxtAlamat.setText(intent.getStringExtra("ALAMAT"))
    }
}
