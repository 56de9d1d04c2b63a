/*
 * Shows one PJU record as an editable form, lets the officer replace any of its three photos and
 * sends the whole form, photos included, in one Volley request. onCreate wires the dropdowns,
 * calls the overridable isiForm, shows koordinat and hooks each photo view to the image picker,
 * whose result simpanFoto stores in the slot recorded in fotoDipilih. isiForm fills idPju,
 * idPetugas and koordinat, which simpan reads later, so it has to run before any save. Subclasses
 * change only isiForm and urlSimpan.
 */
package com.example.pjumaping

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Response
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide
import com.example.pjumaping.databinding.ActivityDetailPendataanBinding
import java.io.ByteArrayOutputStream
import kotlin.jvm.internal.Ref

/**
 * The PJU form: opens one's own record (extra "PJU_DATA") and saves changes to the update
 * endpoint. Pendataan reuses it for a new record.
 */
open class DetailPendataan : AppCompatActivity() {

    lateinit var binding: ActivityDetailPendataanBinding
    /**
     * Not cancelable, so the officer can't dismiss it while the request runs; the upload handlers
     * receive this activity and close it.
     */
    lateinit var loadingDialog: AlertDialog

    // 1 when that photo was replaced on this form; the server then stores the photo sent with it.
    var dataFoto1: Int? = null
    var dataFoto2: Int? = null
    var dataFoto3: Int? = null

    protected var idPju = ""
    protected var idPetugas = ""
    protected var koordinat = ""
    /**
     * One holder per photo slot, in the same order as fotoViews. A slot whose photo wasn't picked
     * keeps a null element, and the request is handed the holders themselves.
     */
    private val encodedImages = List(3) { Ref.ObjectRef<String?>() }
    /**
     * Index 0 to 2 of the slot last tapped, set just before the picker launches so its result
     * lands in that slot.
     */
    private var fotoDipilih = 0

    /**
     * Registered as a property initializer because androidx requires registerForActivityResult
     * before the activity is started. A cancelled pick gives a null uri and changes nothing.
     */
    private val pilihFoto = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { simpanFoto(it) }
    }

    protected open val urlSimpan: String
        get() = Konfigurasi.URL_UPDATE_PENDATAAN

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDetailPendataanBinding.inflate(layoutInflater)
        setContentView(binding.root)
        loadingDialog = AlertDialog.Builder(this).setMessage("Menyimpan data...").setCancelable(false).create()

        pilihan(binding.DetailspnJenisPju, R.array.jenis_pju)
        pilihan(binding.DetailspnTipeTiangKonvensional, R.array.tipe_tiang)
        pilihan(binding.DetailspnJenisLampu, R.array.jenis_lampu)
        pilihan(binding.DetailspnKondisiPju, R.array.kondisi_pju)
        pilihan(binding.DetailspnJenisKwhMeter, R.array.jenis_kwh_meter)
        pilihan(binding.DetailspnStatusKwhPararel, R.array.status_kwh_pararel)

        isiForm()
        binding.DetailtxtKoordinat.text = koordinat

        fotoViews().forEachIndexed { index, imageView ->
            imageView.setOnClickListener {
                fotoDipilih = index
                pilihFoto.launch("image/*")
            }
        }
        binding.DetailbtnSimpan.setOnClickListener { simpan() }
    }

    protected open fun isiForm() {
        // The non-null cast throws if the extra is absent, so this screen opens only with a
        // PjuData.
        val pju = intent.getSerializableExtra("PJU_DATA") as PjuData
        idPju = pju.id
        idPetugas = pju.id_petugas
        koordinat = pju.koordinat
        binding.DetailtxtAlamat.setText(pju.alamat)
        binding.DetailtxtNoIdpel.setText(pju.idpel)
        binding.DetailtxtNoIdpelTerdekat.setText(pju.idpel_terdekat)
        // The false argument turns filtering off, so putting the saved value in doesn't pop the
        // list open.
        binding.DetailspnJenisPju.setText(pju.jenis_pju, false)
        binding.DetailspnTipeTiangKonvensional.setText(pju.tipe_tiang, false)
        binding.DetailspnJenisLampu.setText(pju.jenis_lampu, false)
        binding.DetailtxtDayaLampu.setText(pju.daya_lampu)
        binding.DetailspnKondisiPju.setText(pju.kondisi_pju, false)
        binding.DetailspnJenisKwhMeter.setText(pju.jenis_kwh_meter, false)
        binding.DetailspnStatusKwhPararel.setText(pju.status_kwh_pararel, false)
        binding.DetailtxtDayaKwh.setText(pju.daya_kwh)
        binding.DetailtxtCatatan.setText(pju.catatan)

        // Pairs foto1 to foto3 with views 1 to 3 by position. A blank value or the literal text
        // "null" leaves the layout's image in place; Glide shows the placeholder while loading and
        // the error drawable if the file can't be fetched.
        listOf(pju.foto1, pju.foto2, pju.foto3).zip(fotoViews()).forEach { (foto, imageView) ->
            if (!foto.isNullOrBlank() && foto != "null") {
                Glide.with(this)
                    .load(Konfigurasi.BASE_URL_UPLOADS + foto)
                    .placeholder(R.drawable.image_question_mark)
                    .error(R.drawable.image_broken_bold)
                    .into(imageView)
            }
        }
    }

    private fun fotoViews() = listOf(binding.DetailimgFoto1, binding.DetailimgFoto2, binding.DetailimgFoto3)

    private fun pilihan(field: AutoCompleteTextView, arrayRes: Int) {
        field.setAdapter(ArrayAdapter(this, android.R.layout.simple_list_item_1, resources.getStringArray(arrayRes)))
        // An AutoCompleteTextView opens its list only after typing, so a tap shows the whole list
        // at once.
        field.setOnClickListener { field.showDropDown() }
    }

    // Scaled to at most 1024 px on the long side, sent as Base64 JPEG.
    private fun simpanFoto(uri: Uri) {
        // Returns with nothing changed if the uri can't be opened or its data isn't a decodable
        // image.
        val bitmap = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return
        // For example, a 4000×3000 photo gives scale 0.256 and 1024×768, while an 800×600 photo
        // gives min(1, 1.28) = 1 and stays as it is, so images are never enlarged.
        val scale = minOf(1f, 1024f / maxOf(bitmap.width, bitmap.height))
        // maxOf(1, …) keeps each side at least one pixel; 5000×2 would otherwise round its height
        // of 0.41 down to 0.
        val scaled = Bitmap.createScaledBitmap(
            bitmap, maxOf(1, (bitmap.width * scale).toInt()), maxOf(1, (bitmap.height * scale).toInt()), true
        )
        val output = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 80, output)
        // NO_WRAP keeps the Base64 text on one line, with no line breaks inside the form value.
        encodedImages[fotoDipilih].element = Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
        when (fotoDipilih) {
            0 -> dataFoto1 = 1
            1 -> dataFoto2 = 1
            else -> dataFoto3 = 1
        }
        fotoViews()[fotoDipilih].setImageBitmap(scaled)
    }

    private fun simpan() {
        loadingDialog.show()
        // The same activity goes to the request and to both handlers, which reach loadingDialog
        // through it.
        val request = UploadPendataanStringRequest(
            idPju, idPetugas, koordinat, this,
            encodedImages[0], encodedImages[1], encodedImages[2],
            Response.Listener { response -> handleUploadResponse(this, response) },
            Response.ErrorListener { error -> handleUploadError(this, error) },
            urlSimpan
        )
        Volley.newRequestQueue(this).add(request)
    }
}
