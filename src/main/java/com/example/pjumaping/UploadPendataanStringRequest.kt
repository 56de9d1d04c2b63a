/*
 * Builds a form POST for a data record, sent by default to the update endpoint. The IDs and
 * coordinates come from the constructor. The other fields are read from DetailPendataan's form
 * when Volley asks for the body. Photos are added as encoded strings when present. Replies go to
 * the listeners passed in.
 */
package com.example.pjumaping

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import kotlin.jvm.internal.Ref

/**
 * The images arrive in Ref.ObjectRef holders, so getParams sends whatever string each holder has
 * at send time rather than at construction.
 */
class UploadPendataanStringRequest(
    private val idPju: String,
    private val idPetugas: String,
    private val koordinat: String,
    private val detail: DetailPendataan,
    private val encodedImage1: Ref.ObjectRef<String?>,
    private val encodedImage2: Ref.ObjectRef<String?>,
    private val encodedImage3: Ref.ObjectRef<String?>,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener,
    url: String = Konfigurasi.URL_UPDATE_PENDATAAN
) : StringRequest(Method.POST, url, listener, errorListener) {

    /**
     * Volley calls this while it encodes the body, so each text value reflects the form at that
     * moment.
     */
    override fun getParams(): Map<String, String> {
        val params = HashMap<String, String>()
        params[Konfigurasi.KEY_ID] = idPju
        params[Konfigurasi.KEY_ID_PETUGAS] = idPetugas
        params[Konfigurasi.KEY_KOORDINAT] = koordinat
        params[Konfigurasi.KEY_ALAMAT] = detail.binding.DetailtxtAlamat.text.toString()
        params[Konfigurasi.KEY_IDPEL] = detail.binding.DetailtxtNoIdpel.text.toString()
        params[Konfigurasi.KEY_IDPEL_TERDEKAT] = detail.binding.DetailtxtNoIdpelTerdekat.text.toString()
        params[Konfigurasi.KEY_JENIS_PJU] = detail.binding.DetailspnJenisPju.text.toString()
        params[Konfigurasi.KEY_TIPE_TIANG] = detail.binding.DetailspnTipeTiangKonvensional.text.toString()
        params[Konfigurasi.KEY_JENIS_LAMPU] = detail.binding.DetailspnJenisLampu.text.toString()
        params[Konfigurasi.KEY_DAYA_LAMPU] = detail.binding.DetailtxtDayaLampu.text.toString()
        params[Konfigurasi.KEY_KONDISI_PJU] = detail.binding.DetailspnKondisiPju.text.toString()
        params[Konfigurasi.KEY_JENIS_KWH_METER] = detail.binding.DetailspnJenisKwhMeter.text.toString()
        params[Konfigurasi.KEY_STATUS_KWH_PARAREL] = detail.binding.DetailspnStatusKwhPararel.text.toString()
        params[Konfigurasi.KEY_DAYA_KWH] = detail.binding.DetailtxtDayaKwh.text.toString()
        params[Konfigurasi.KEY_CATATAN] = detail.binding.DetailtxtCatatan.text.toString()
        // A null dataFoto value is sent as "0". For example, if dataFoto2 is null, the body gets
        // dataFoto2=0.
        params["dataFoto1"] = (detail.dataFoto1 ?: 0).toString()
        params["dataFoto2"] = (detail.dataFoto2 ?: 0).toString()
        params["dataFoto3"] = (detail.dataFoto3 ?: 0).toString()
        // Photos are only sent when an encoded image is present
        if (!encodedImage1.element.isNullOrEmpty()) {
            // The !! cannot throw after the null check. An empty string also leaves the foto key
            // out of the body entirely.
            params[Konfigurasi.KEY_FOTO1] = encodedImage1.element!!
        }
        if (!encodedImage2.element.isNullOrEmpty()) {
            params[Konfigurasi.KEY_FOTO2] = encodedImage2.element!!
        }
        if (!encodedImage3.element.isNullOrEmpty()) {
            params[Konfigurasi.KEY_FOTO3] = encodedImage3.element!!
        }
        return params
    }
}
