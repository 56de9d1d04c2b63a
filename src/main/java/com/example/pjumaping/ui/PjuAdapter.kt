/*
 * Binds a list of PjuData records to card rows, where each row shows the idpel pair, the
 * coordinates, the address, a coloured condition chip and the first available photo, and tapping
 * it opens DetailPendataan with that record. Rows are read from filteredPjuList, which starts as
 * the constructor list itself and is not reassigned here, while the item count comes from pjuList.
 * A card turns red when its idpel occurs on more than one record in the full list and its meter
 * type and pole status meet the highlight rules. Photos load through Glide from
 * Konfigurasi.BASE_URL_UPLOADS joined to the stored path.
 */
package com.example.pjumaping.ui

import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.pjumaping.DetailPendataan
import com.example.pjumaping.Konfigurasi
import com.example.pjumaping.PjuData
import com.example.pjumaping.R
import com.example.pjumaping.databinding.ItemPjuBinding

class PjuAdapter(private val pjuList: List<PjuData>) : RecyclerView.Adapter<PjuAdapter.PjuViewHolder>() {

    /**
     * Bound rows are read from this list by position.
     */
    private var filteredPjuList: List<PjuData> = pjuList

    /**
     * Because this is a getter, the grouping runs over the whole list on every read, which happens
     * on each bind of a row with a non-blank idpel. Example: idpels A, A, B, null, null give {A},
     * since B occurs once and the null group is dropped by the blank check.
     */
    private val duplicateIdpels: Set<String> get() = pjuList
        .groupBy { it.idpel }
        .filter { it.value.size > 1 && !it.key.isNullOrBlank() }
        .keys
        .filterNotNull()
        .toSet()

    inner class PjuViewHolder(val binding: ItemPjuBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PjuViewHolder {
        // attachToRoot is false because RecyclerView attaches item views itself.
        val binding = ItemPjuBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return PjuViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return pjuList.size
    }

    override fun onBindViewHolder(holder: PjuViewHolder, position: Int) {
        val currentPju = filteredPjuList[position]
        val context = holder.itemView.context

        holder.binding.apply {

            // Blank or null ids show as "-"; for example, idpel "123" with no nearest id displays
            // "123 / -".
            val idpelUtama = currentPju.idpel.let { if (it.isNullOrBlank()) "-" else it }
            val idpelTerdekat = currentPju.idpel_terdekat.let { if (it.isNullOrBlank()) "-" else it }
            textViewIdpel.text = "$idpelUtama / $idpelTerdekat"

            val koordinat = currentPju.koordinat
            // Null, empty or whitespace-only coordinates all show as "-".
            if (!koordinat.isNullOrBlank()) {
                txtViewKoordinat.text = koordinat
            } else {
                txtViewKoordinat.text = "-"
            }

            // Only null gets the fallback text, so an empty address shows as an empty line.
            textViewAlamat.text = currentPju.alamat ?: "Alamat tidak tersedia"

            // Highlight merah untuk idpel yang muncul lebih dari sekali
            val isHighlight = !currentPju.idpel.isNullOrBlank() && duplicateIdpels.contains(currentPju.idpel) && (
                    // Aturan 1: Berlaku untuk 'KWH Per Titik'
                    currentPju.jenis_kwh_meter == "KWH Per Titik" ||
                            // Aturan 2: Berlaku untuk 'KWH Pararel' HANYA pada tiang utama
                            (currentPju.jenis_kwh_meter == "KWH Pararel" && currentPju.status_kwh_pararel == "Tiang Utama")
                    )

            // Example: two records share idpel X, one "KWH Per Titik" and one "KWH Pararel" whose
            // status is not "Tiang Utama"; only the first card turns red, though both count toward
            // the duplicate.
            if (isHighlight) {
                root.setCardBackgroundColor(Color.parseColor("#FF8888"))
            } else {
                // Both branches set a colour because a recycled card keeps whatever background the
                // previous row left.
                root.setCardBackgroundColor(ContextCompat.getColor(context, R.color.white))
            }

            // The condition is trimmed and lowercased before matching, so " Padam " and "PADAM"
            // both take the padam branch. Every branch sets the text, colours, icon and tint
            // together, so a recycled chip carries nothing over from its previous row.
            when (currentPju.kondisi_pju?.trim()?.lowercase()) {
                "menyala normal" -> {
                    chipKondisi.text = "Menyala Normal"
                    chipKondisi.setChipBackgroundColorResource(R.color.chip_green_bg)
                    chipKondisi.setTextColor(ContextCompat.getColor(context, R.color.chip_green_text))
                    chipKondisi.setChipIconResource(R.drawable.ic_check_circle)
                    chipKondisi.chipIconTint = ContextCompat.getColorStateList(context, R.color.chip_green_text)
                }
                "padam" -> {
                    chipKondisi.text = "Padam"
                    chipKondisi.setChipBackgroundColorResource(R.color.chip_red_bg)
                    chipKondisi.setTextColor(ContextCompat.getColor(context, R.color.chip_red_text))
                    chipKondisi.setChipIconResource(R.drawable.ic_cancel)
                    chipKondisi.chipIconTint = ContextCompat.getColorStateList(context, R.color.chip_red_text)
                }
                "redup" -> {
                    chipKondisi.text = "Redup"
                    chipKondisi.setChipBackgroundColorResource(R.color.chip_yellow_bg)
                    chipKondisi.setTextColor(ContextCompat.getColor(context, R.color.chip_yellow_text))
                    chipKondisi.setChipIconResource(R.drawable.ic_highlight_off)
                    chipKondisi.chipIconTint = ContextCompat.getColorStateList(context, R.color.chip_yellow_text)
                }
                "menyala terus" -> {
                    chipKondisi.text = "Menyala Terus"
                    chipKondisi.setChipBackgroundColorResource(R.color.chip_orange_bg)
                    chipKondisi.setTextColor(ContextCompat.getColor(context, R.color.chip_orange_text))
                    chipKondisi.setChipIconResource(R.drawable.ic_wb_sunny)
                    chipKondisi.chipIconTint = ContextCompat.getColorStateList(context, R.color.chip_orange_text)
                }
                "kedap-kedip" -> {
                    chipKondisi.text = "Kedap-kedip"
                    chipKondisi.setChipBackgroundColorResource(R.color.chip_yellow_bg)
                    chipKondisi.setTextColor(ContextCompat.getColor(context, R.color.chip_yellow_text))
                    chipKondisi.setChipIconResource(R.drawable.ic_broken_image)
                    chipKondisi.chipIconTint = ContextCompat.getColorStateList(context, R.color.chip_yellow_text)
                }
                else -> {
                    // Unmatched values show their raw, untrimmed text, and null shows the fallback
                    // label.
                    chipKondisi.text = currentPju.kondisi_pju ?: "Tidak Diketahui"
                    chipKondisi.setChipBackgroundColorResource(R.color.chip_grey_bg)
                    chipKondisi.setTextColor(ContextCompat.getColor(context, R.color.chip_grey_text))
                    chipKondisi.setChipIconResource(R.drawable.ic_question)
                    chipKondisi.chipIconTint = ContextCompat.getColorStateList(context, R.color.chip_grey_text)
                }
            }

            // The first of foto1 to foto3 that is neither blank nor the literal text "null" is
            // used; for example, foto1 "null", foto2 "" and foto3 "a.jpg" picks "a.jpg".
            val fotoUrl = listOf(currentPju.foto1, currentPju.foto2, currentPju.foto3)
                .firstOrNull { !it.isNullOrBlank() && it != "null" }

            if (fotoUrl != null) {
                // The two parts are joined by plain concatenation, with no separator added.
                val fullUrl = Konfigurasi.BASE_URL_UPLOADS + fotoUrl

                // The placeholder shows while the image loads, and the error drawable replaces it
                // if the load fails.
                Glide.with(context)
                    .load(fullUrl)
                    .placeholder(R.drawable.image_question_mark)
                    .error(R.drawable.image_broken_bold)
                    .into(imageViewFoto1)
            } else {
                // A recycled row may still be loading an earlier record's photo.
                Glide.with(context).clear(imageViewFoto1)
                imageViewFoto1.setImageResource(R.drawable.image_broken_bold)
            }

            // The listener captures this bind's currentPju, so a recycled row always opens the
            // record it currently shows; putExtra requires PjuData to be Serializable or
            // Parcelable.
            root.setOnClickListener {
                val intent = Intent(context, DetailPendataan::class.java)
                intent.putExtra("PJU_DATA", currentPju)
                context.startActivity(intent)
            }
        }
    }
}
