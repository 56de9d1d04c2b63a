// Stand-in for the app's backend API server, which is not available here: a small working server
// on this machine (JDK's HTTP server) for the endpoints the app calls, under Konfigurasi's base URL.
// It keeps its data in memory, seeded with two officers and their records, and does the real work:
// login checks, filters, counts, stored records and photos, profile changes and the version check.
// Run alone: PjuServer.main [port]; the app finds it through the system property "pju.baseUrl".
package com.example.pjumaping.stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.util.Base64

class PjuServer(port: Int = 0) {
    private class Petugas(val id: String, val username: String, var nama: String, var password: String)

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val petugas = mutableListOf<Petugas>()
    private val records = mutableListOf<MutableMap<String, String>>()
    private val uploads = mutableMapOf<String, ByteArray>()
    private var nextId = 1
    var latestVersion = "1.4.0"

    // Under /api/: the app adds photo paths after one more slash (BASE_URL_UPLOADS), and the JDK's
    // server refuses a request path that starts with "//".
    val baseUrl: String
        get() = "http://127.0.0.1:${http.address.port}/api/"

    init {
        reset()
        http.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
        http.start()
    }

    /** Back to the seeded data: two officers, three records of the first and one of the second. */
    @Synchronized
    fun reset() {
        petugas.clear()
        records.clear()
        uploads.clear()
        nextId = 1
        latestVersion = "1.4.0"
        petugas += Petugas("1", "budi", "Budi Santoso", "budi123")
        petugas += Petugas("2", "siti", "Siti Aminah", "siti123")
        val today = LocalDate.now()
        addRecord("1", today, "-7.327400,108.220700", "Jl. HZ. Mustofa No. 10, Tasikmalaya", "521010012345", "Menyala Normal", "KWH Per Titik")
        addRecord("1", today.minusDays(3), "-7.332000,108.218000", "Jl. Sutisna Senjaya No. 5, Tasikmalaya", "521010012345", "Padam", "KWH Per Titik")
        addRecord("1", today.minusDays(10), "-7.335000,108.225000", "Jl. Otto Iskandar Dinata No. 1, Tasikmalaya", "", "Redup", "KWH Pararel")
        addRecord("2", today.minusDays(1), "-7.320000,108.210000", "Jl. Ahmad Yani No. 20, Tasikmalaya", "521010099999", "Menyala Normal", "KWH Per Titik")
    }

    private fun addRecord(idPetugas: String, tanggal: LocalDate, koordinat: String, alamat: String, idpel: String, kondisi: String, kwh: String) {
        records += mutableMapOf(
            "id" to (nextId++).toString(), "id_petugas" to idPetugas, "tanggal" to tanggal.toString(),
            "koordinat" to koordinat, "alamat" to alamat, "idpel" to idpel, "idpel_terdekat" to "",
            "jenis_pju" to "PJU LED", "tipe_tiang" to "Tiang Besi", "jenis_lampu" to "LED", "daya_lampu" to "40",
            "kondisi_pju" to kondisi, "jenis_kwh_meter" to kwh, "status_kwh_pararel" to "Tiang Utama",
            "daya_kwh" to "900", "foto1" to "", "foto2" to "", "foto3" to "", "catatan" to ""
        )
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/api/").trimStart('/')
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val params = (body + "&" + (exchange.requestURI.rawQuery ?: "")).split("&").filter { "=" in it }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        if (path.startsWith("uploads/")) {
            val image = uploads[path]
            exchange.responseHeaders.add("Content-Type", "image/jpeg")
            exchange.sendResponseHeaders(if (image == null) 404 else 200, image?.size?.toLong() ?: -1)
            image?.let { exchange.responseBody.write(it) }
            exchange.close()
            return
        }
        val answer = when (path) {
            "loginpetugas" -> login(params)
            "tampilmappendataanall" -> mapOf("status" to "success", "data" to records.map { withNama(it) })
            "tampilmappendataanbypetugas" -> byPetugas(params)
            "tambahpendataan" -> tambah(params)
            "updatependataan" -> update(params)
            "updateprofile" -> updateProfile(params)
            "cekupdate" -> cekUpdate(params)
            else -> null
        }
        val bytes = Gson().toJson(answer ?: error("Endpoint tidak dikenal: $path")).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(if (answer == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
        exchange.close()
    }

    private fun error(message: String) = mapOf("status" to "error", "message" to message)

    private fun withNama(record: Map<String, String>) =
        record + ("nama_petugas" to (petugas.find { it.id == record["id_petugas"] }?.nama ?: ""))

    private fun login(params: Map<String, String>): Map<String, Any> {
        val username = params["username"].orEmpty()
        val password = params["password"].orEmpty()
        if (username.isBlank() || password.isBlank()) return error("Username dan password wajib diisi")
        val found = petugas.find { it.username == username && it.password == password }
            ?: return error("Username atau password salah")
        return mapOf("status" to "success", "message" to "Login berhasil",
            "data" to mapOf("id_petugas" to found.id, "nama_petugas" to found.nama))
    }

    private fun byPetugas(params: Map<String, String>): Map<String, Any> {
        val id = params["id_petugas"].orEmpty()
        if (petugas.none { it.id == id }) return error("Petugas tidak ditemukan")
        val mulai = params["tanggal_mulai"].orEmpty()
        val sampai = params["tanggal_sampai"].orEmpty()
        val idpel = params["nomor_idpel"].orEmpty()
        val own = records.filter { it["id_petugas"] == id }
            .filter { params["is_keseluruhan"] == "true" || mulai.isEmpty() || it.getValue("tanggal") >= mulai }
            .filter { params["is_keseluruhan"] == "true" || sampai.isEmpty() || it.getValue("tanggal") <= sampai }
            .filter { idpel.isEmpty() || (if (idpel == "kosong") it["idpel"].isNullOrBlank() else it["idpel"] == idpel) }
        val kontribusi = if (records.isEmpty()) 0.0 else own.size * 100.0 / records.size
        return mapOf("status" to "success", "jumlah_mendata" to own.size.toString(), "kontribusi" to kontribusi,
            "data" to own.map { withNama(it) })
    }

    private val fields = listOf("koordinat", "alamat", "idpel", "idpel_terdekat", "jenis_pju", "tipe_tiang", "jenis_lampu",
        "daya_lampu", "kondisi_pju", "jenis_kwh_meter", "status_kwh_pararel", "daya_kwh", "catatan")

    private fun savePhoto(record: MutableMap<String, String>, n: Int, base64: String) {
        val path = "uploads/${record["id"]}_foto$n.jpg"
        uploads[path] = Base64.getDecoder().decode(base64)
        record["foto$n"] = path
    }

    private fun tambah(params: Map<String, String>): Map<String, Any> {
        if (petugas.none { it.id == params["id_petugas"] }) return error("Petugas tidak ditemukan")
        if (params["koordinat"].isNullOrBlank()) return error("Koordinat wajib diisi")
        val record = mutableMapOf("id" to (nextId++).toString(), "id_petugas" to params.getValue("id_petugas"),
            "tanggal" to LocalDate.now().toString(), "foto1" to "", "foto2" to "", "foto3" to "")
        fields.forEach { record[it] = params[it].orEmpty() }
        (1..3).forEach { n -> params["foto$n"]?.let { savePhoto(record, n, it) } }
        records += record
        return mapOf("status" to "success", "message" to "Data berhasil disimpan")
    }

    // A photo is replaced when its dataFotoN is 1 and the photo is sent with it.
    private fun update(params: Map<String, String>): Map<String, Any> {
        val record = records.find { it["id"] == params["id"] && it["id_petugas"] == params["id_petugas"] }
            ?: return error("Data tidak ditemukan")
        fields.forEach { field -> params[field]?.let { record[field] = it } }
        (1..3).forEach { n -> params["foto$n"]?.takeIf { params["dataFoto$n"] == "1" }?.let { savePhoto(record, n, it) } }
        return mapOf("status" to "success", "message" to "Data berhasil diperbarui")
    }

    private fun updateProfile(params: Map<String, String>): Map<String, Any> {
        val found = petugas.find { it.id == params["id_petugas"] } ?: return error("Petugas tidak ditemukan")
        val nama = params["nama_petugas"].orEmpty()
        val password = params["password"].orEmpty()
        if (nama.isBlank() || password.isBlank()) return error("Nama dan password wajib diisi")
        found.nama = nama
        found.password = password
        return mapOf("status" to "success", "message" to "Profil berhasil diperbarui")
    }

    private fun cekUpdate(params: Map<String, String>): Map<String, Any> {
        val current = params["versi_sekarang"] ?: return mapOf("success" to false, "message" to "Versi aplikasi tidak dikirim")
        val parts = { v: String -> v.split(".").map { it.toIntOrNull() ?: 0 } }
        val newer = parts(latestVersion).zip(parts(current)).firstOrNull { it.first != it.second }?.let { it.first > it.second } ?: false
        return if (newer) {
            mapOf("success" to true, "message" to "Versi $latestVersion tersedia",
                "data" to listOf(mapOf("versi" to latestVersion, "link_download" to baseUrl + "download/pjumaping-$latestVersion.apk")))
        } else {
            mapOf("success" to false, "message" to "Aplikasi sudah versi terbaru")
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val server = PjuServer(args.firstOrNull()?.toInt() ?: 8080)
            println("PJU stand-in server at ${server.baseUrl}")
        }
    }
}
