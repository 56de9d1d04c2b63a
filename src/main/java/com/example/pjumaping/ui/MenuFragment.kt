/*
 * Shows a Mapbox map on which the user picks a spot by tapping, by searching a place name or from
 * their own GPS fix, turns that spot into an address, and starts Pendataan with the coordinates,
 * address and logged-in id. It also fetches PjuData records from the server and draws them as
 * markers, with a different icon for the logged-in id's own records, and a tap on a marker opens a
 * detail sheet. Setup runs in a fixed order: onViewCreated, then the permission check, then
 * onMapReady, then the style callback, which creates the annotation manager before any markers
 * load or click listeners attach. Clicks, searches and marker loads share
 * currentLatitude/currentLongitude, selectedLocationMarker, serverDataMarkers and
 * isOthersMarkerVisible, and a style switch rebuilds the tileset layer and both kinds of markers.
 */
package com.example.pjumaping.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Geocoder
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide
import com.example.pjumaping.DetailPendataan
import com.example.pjumaping.Konfigurasi
import com.example.pjumaping.Pendataan
import com.example.pjumaping.PjuData
import com.example.pjumaping.R
import com.example.pjumaping.databinding.FragmentMenuBinding
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.EdgeInsets
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.layers.addLayer
import com.mapbox.maps.extension.style.layers.generated.lineLayer
import com.mapbox.maps.extension.style.layers.getLayer
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.generated.vectorSource
import com.mapbox.maps.extension.style.sources.getSource
import com.mapbox.maps.plugin.animation.flyTo
import com.mapbox.maps.plugin.annotation.annotations
import com.mapbox.maps.plugin.annotation.generated.OnPointAnnotationClickListener
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationOptions
import com.mapbox.maps.plugin.annotation.generated.createPointAnnotationManager
import com.mapbox.maps.plugin.compass.compass
import com.mapbox.maps.plugin.gestures.OnMoveListener
import com.mapbox.maps.plugin.gestures.addOnMapClickListener
import com.mapbox.maps.plugin.gestures.gestures
import com.mapbox.maps.plugin.locationcomponent.OnIndicatorPositionChangedListener
import com.mapbox.maps.plugin.locationcomponent.location
import com.mapbox.maps.plugin.logo.logo
import com.mapbox.maps.plugin.scalebar.scalebar
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class MenuFragment : Fragment() {

    private var _binding: FragmentMenuBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws
     * because _binding is null.
     */
    private val binding get() = _binding!!

    /**
     * Stays null until a style has loaded in onMapReady, so code that runs earlier, such as the
     * first onResume, finds no manager and does nothing.
     */
    private var pointAnnotationManager: PointAnnotationManager? = null
    private lateinit var mapboxMapView: MapView
    private lateinit var mapboxMap: MapboxMap

    /**
     * Set by map taps, search results and GPS fixes; both must be non-null before btnAddPendataan
     * will start Pendataan.
     */
    private var currentLatitude: Double? = null
    private var currentLongitude: Double? = null

    private lateinit var onIndicatorPositionChangedListener: OnIndicatorPositionChangedListener
    private lateinit var onMoveListener: OnMoveListener

    /**
     * The single tapped or searched spot; showOrMoveSelectedLocationMarker deletes the old one
     * before creating a new one, so at most one exists.
     */
    private var selectedLocationMarker: PointAnnotation? = null
    /**
     * Holds only annotations made from server data, so they can be removed as a batch and told
     * apart from the selected marker in the click listener.
     */
    private val serverDataMarkers = mutableListOf<PointAnnotation>()

    private lateinit var locationPermissionHelper: LocationPermissionHelper
    /**
     * Read from login preferences; compared with each record's id_petugas to decide which markers
     * count as the user's own.
     */
    private var idPetugas: String? = null

    private lateinit var geocoder: Geocoder

    /**
     * Read by addServerMarkersToMap on every load; when false, records belonging to other ids are
     * filtered out.
     */
    private var isOthersMarkerVisible = true

    // One queue for the screen's requests, stopped when the fragment is destroyed.
    private var requestQueue: RequestQueue? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentMenuBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Stays null if the login preferences hold no id_petugas.
        val sharedPref = requireActivity().getSharedPreferences("login_prefs", Context.MODE_PRIVATE)
        idPetugas = sharedPref.getString("id_petugas", null)

        geocoder = Geocoder(requireContext(), Locale.getDefault())
        mapboxMapView = binding.mapView
        mapboxMap = mapboxMapView.getMapboxMap()
        initializeListeners()
        // The helper registers its result launcher when it is constructed, and the Activity Result
        // API requires that before the fragment is STARTED; onViewCreated comes early enough.
        locationPermissionHelper = LocationPermissionHelper(WeakReference(this))
        // The map is set up only after permission is granted; if the user refuses, onMapReady
        // never runs and the map stays without style or markers.
        locationPermissionHelper.checkPermissions {
            onMapReady()
        }
    }

    private fun initializeListeners() {
        // When fired, it centers once at zoom 16 on the reported position and then unregisters
        // itself so later fixes do not move the camera.
        onIndicatorPositionChangedListener = OnIndicatorPositionChangedListener { point ->
            mapboxMap.setCamera(CameraOptions.Builder().center(point).zoom(16.0).build())
            mapboxMapView.location.removeOnIndicatorPositionChangedListener(onIndicatorPositionChangedListener)
        }

        onMoveListener = object : OnMoveListener {
            override fun onMoveBegin(detector: MoveGestureDetector) {
                // As soon as the user starts dragging, the centering listener is removed so a late
                // position fix cannot pull the camera away from where they are looking.
                mapboxMapView.location.removeOnIndicatorPositionChangedListener(onIndicatorPositionChangedListener)
            }
            override fun onMove(detector: MoveGestureDetector): Boolean { return false }
            override fun onMoveEnd(detector: MoveGestureDetector) {}
        }
    }

    private fun onMapReady() {
        // Hides the logo, scale bar and compass overlays.
        binding.mapView.logo.updateSettings { enabled = false }
        binding.mapView.scalebar.updateSettings { enabled = false }
        binding.mapView.compass.updateSettings { enabled = false }

        // Style loading is asynchronous; everything that needs a style or the annotation manager
        // runs inside this callback.
        mapboxMap.loadStyleUri("mapbox://styles/mapbox/streets-v12") { style ->
            addCustomTilesetToStyle(style)
            pointAnnotationManager = mapboxMapView.annotations.createPointAnnotationManager()
            // The first load happens here: loadServerMarkers waits for the manager.
            loadServerMarkers()
            mapboxMapView.gestures.addOnMoveListener(onMoveListener)
            setupUIListeners()
            focusOnUserLocation()
        }

        // This runs right away, before the style callback, so the location puck is switched on
        // while the style is still loading.
        mapboxMapView.location.updateSettings {
            enabled = true
            pulsingEnabled = true
        }
    }

    private fun showOrMoveSelectedLocationMarker(point: Point) {
        // Guards against calls after the fragment is detached, since requireContext would throw.
        if (!isAdded) return
        selectedLocationMarker?.let { pointAnnotationManager?.delete(it) }

        // The drawable becomes a bitmap passed straight to the annotation, unlike server markers,
        // which use image ids registered on the style.
        val markerIcon = bitmapFromDrawableRes(requireContext(), R.drawable.icon_map_terpilih)
        markerIcon?.let {
            val pointAnnotationOptions = PointAnnotationOptions()
                .withPoint(point)
                .withIconImage(it)
            selectedLocationMarker = pointAnnotationManager?.create(pointAnnotationOptions)
        }
    }


    private fun addCustomTilesetToStyle(style: Style) {
        // The existence checks keep the same source and layer ids from being added twice if this
        // runs again on a style that already has them.
        if (style.getSource("my-custom-vector-source") == null) {
            style.addSource(vectorSource("my-custom-vector-source") { url("mapbox://YOUR_USERNAME.YOUR_TILESET_ID") })
        }
        if (style.getLayer("my-custom-line-layer") == null) {
            // The line layer draws one source layer of the vector tileset in solid red at width 3
            // and 90% opacity, on top of the base style.
            style.addLayer(lineLayer("my-custom-line-layer", "my-custom-vector-source") {
                sourceLayer("new_ruas_jalan_tasik-30l5gs")
                lineColor("#FF0000")
                lineWidth(3.0)
                lineOpacity(0.9)
            })
        }
    }


    /**
     * Needs pointAnnotationManager to exist already, because setupMarkerClickListener attaches to
     * it through a safe call and would otherwise attach nothing.
     */
    private fun setupUIListeners() {
        setupMapClickListener()
        setupMarkerClickListener()
        setupSearchView()
        setupActionButtons()
        setupMarkerVisibilityToggle()
        setupMapStyleToggle()
    }

    private fun setupMapStyleToggle() {
        // Checked switches to satellite-streets and unchecked to streets; either way the whole
        // style is replaced, so the custom layer has to be added again in the callback.
        binding.switchMapStyle.setOnCheckedChangeListener { _, isChecked ->
            val styleUri = if (isChecked) {
                "mapbox://styles/mapbox/satellite-streets-v12"
            } else {
                "mapbox://styles/mapbox/streets-v12"
            }
            mapboxMap.loadStyleUri(styleUri) { loadedStyle ->
                addCustomTilesetToStyle(loadedStyle)
                reloadAllMapComponents()
            }
        }
    }

    // Restores server markers and the selected marker after a style change
    private fun reloadAllMapComponents() {
        // Refetches server markers so they are redrawn against the new style, since
        // addServerMarkersToMap registers the marker icons on the current style.
        loadServerMarkers()
        selectedLocationMarker?.let { marker ->
            val point = marker.point
            // The manager keeps its annotations across styles, so the old one is deleted here and
            // the marker is recreated at the same spot.
            pointAnnotationManager?.delete(marker)
            selectedLocationMarker = null
            // Recreating goes through the normal path so the new marker gets the selected icon and
            // selectedLocationMarker points at the live annotation.
            showOrMoveSelectedLocationMarker(point)
        }
    }

    private fun setupMarkerVisibilityToggle() {
        // The switch starts in step with the flag, so the first load and the switch agree.
        binding.switchTampilLain.isChecked = isOthersMarkerVisible

        binding.switchTampilLain.setOnCheckedChangeListener { switchView, isChecked ->
            switchView.isEnabled = false
            showLoader(true)
            isOthersMarkerVisible = isChecked
            lifecycleScope.launch {
                loadServerMarkers()
                // loadServerMarkers only queues a request and returns, so the switch is enabled
                // again right after queueing, not after the response arrives.
                switchView.isEnabled = true
            }
        }
    }

    private fun setupMapClickListener() {
        mapboxMap.addOnMapClickListener { point ->
            handleLocationUpdate(point)
            // Returning true marks the click as handled by this listener.
            true
        }
    }

    /**
     * Shared by map taps, search results and GPS fixes: it moves the selected marker, stores the
     * coordinates, shows the info card and starts the address lookup.
     */
    fun handleLocationUpdate(point: Point) {
        // Both checks are needed because this can run from a delayed callback after the view has
        // been destroyed.
        if (!isAdded || _binding == null) return

        showOrMoveSelectedLocationMarker(point)
        currentLatitude = point.latitude()
        currentLongitude = point.longitude()

        binding.locationInfoCard.visibility = View.VISIBLE
        binding.btnAddPendataan.show()

        // Six decimal places, so a latitude of -7.3274 shows as -7.327400; the formatting uses the
        // default locale.
        binding.txtLat.text = "%.6f".format(point.latitude())
        binding.txtLon.text = "%.6f".format(point.longitude())
        // This placeholder is replaced when findAddressFromCoordinates finishes, and
        // btnAddPendataan refuses to proceed while it is still shown.
        binding.lblAlamatTemp.text = "Mencari alamat..."

        findAddressFromCoordinates(point)
    }

    private fun setupMarkerClickListener() {
        pointAnnotationManager?.addClickListener(OnPointAnnotationClickListener { clickedAnnotation ->
            if (serverDataMarkers.contains(clickedAnnotation)) {
                // The record was attached as JSON in addServerMarkersToMap, so it is read back
                // here into PjuData.
                clickedAnnotation.data?.asJsonObject?.let { jsonObject ->
                    try {
                        val pjuData = Gson().fromJson(jsonObject, PjuData::class.java)
                        showPjuInfoBottomSheet(pjuData)
                    } catch (e: JsonSyntaxException) {
                        Log.e("MenuFragment", "Gagal parsing PJU data dari marker", e)
                    }
                }
                true
            } else {
                false
            }
        })
    }

    private fun setupActionButtons() {
        binding.fabMyLocation.setOnClickListener { focusOnUserLocation() }

        binding.btnAddPendataan.setOnClickListener {
            // The address comes from the label text, so whatever the last lookup wrote there is
            // what gets sent.
            val alamat = binding.lblAlamatTemp.text.toString()
            // The address is rejected while it still shows the searching text or either failure
            // text that findAddressFromCoordinates writes.
            val isAlamatValid = alamat.isNotBlank() &&
                    !alamat.contains("Mencari alamat...") &&
                    !alamat.contains("Layanan alamat tidak tersedia.") &&
                    !alamat.contains("Alamat tidak ditemukan")

            // Coordinates and a resolved address are both required; when the address is not ready,
            // the address message is shown even if no location has been picked.
            if (currentLatitude != null && currentLongitude != null && isAlamatValid) {
                val pendataanIntent = Intent(requireContext(), Pendataan::class.java).apply {
                    // A Double? goes in through the Serializable overload of putExtra, so the
                    // receiver reads these with getSerializableExtra.
                    putExtra("LATITUDE", currentLatitude)
                    putExtra("LONGITUDE", currentLongitude)
                    putExtra("ALAMAT", alamat)
                    // idPetugas may be null here if the login preferences held none.
                    putExtra("ID_PETUGAS", idPetugas)
                }
                startActivity(pendataanIntent)
            } else {
                val errorMessage = if (!isAlamatValid) {
                    "Alamat belum ditemukan. Mohon tunggu atau coba lagi."
                } else {
                    "Lokasi belum dipilih. Silakan tap di peta."
                }
                Toast.makeText(requireContext(), errorMessage, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Registers a one-shot position listener and a 5 second timeout that warns the user if no
     * coordinates have appeared by then.
     */
    private fun focusOnUserLocation() {
        mapboxMapView.location.updateSettings {
            enabled = true
            pulsingEnabled = true
        }

        val singleLocationListener = object : OnIndicatorPositionChangedListener {
            override fun onIndicatorPositionChanged(point: Point) {
                // The listener removes itself on the first fix, so each call to this method moves
                // the camera only once.
                mapboxMapView.location.removeOnIndicatorPositionChangedListener(this)
                currentLatitude = point.latitude()
                currentLongitude = point.longitude()
                mapboxMap.flyTo(CameraOptions.Builder().center(point).zoom(17.0).build())
                // The GPS fix is treated like a tap, so it becomes the selected location and gets
                // an address lookup.
                handleLocationUpdate(point)
            }
        }

        mapboxMapView.location.addOnIndicatorPositionChangedListener(singleLocationListener)

        binding.mapView.postDelayed({
            // This checks only whether any coordinates are stored, so an earlier tap or search
            // also stops the warning even if no GPS fix arrived.
            if (isAdded && (currentLatitude == null || currentLongitude == null)) {
                Toast.makeText(requireContext(), "Gagal mendeteksi lokasi saat ini. Pastikan GPS aktif.", Toast.LENGTH_LONG).show()
            }
        }, 5000)
    }

    private fun findAddressFromCoordinates(point: Point) {
        if (!isAdded) return
        // Geocoder lookups block, so they run on the IO dispatcher; only the label update goes
        // back to the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            val addressText = try {
                val addressList = geocoder.getFromLocation(point.latitude(), point.longitude(), 1)
                // Takes the first line of the single best match; both an empty result and a null
                // list give the not-found text.
                addressList?.firstOrNull()?.getAddressLine(0) ?: "Alamat tidak ditemukan"
            } catch (e: Exception) {
                "Layanan alamat tidak tersedia."
            }
            withContext(Dispatchers.Main) {
                // The view may have been destroyed while the lookup ran, so binding is checked
                // again before writing.
                if (isAdded && _binding != null) {
                    binding.lblAlamatTemp.text = addressText
                }
            }
        }
    }

    private fun setupSearchView() {
        binding.searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // A blank query does nothing, and true is returned in both cases so the view does not
            // treat the submit further.
            override fun onQueryTextSubmit(query: String?): Boolean {
                if (!query.isNullOrBlank()) {
                    lifecycleScope.launch(Dispatchers.IO) {
                        try {
                            // Forward geocoding asks for one result only; only IOException is
                            // caught here, and it becomes a short toast.
                            val addressList = geocoder.getFromLocationName(query, 1)
                            val location = addressList?.firstOrNull()
                            withContext(Dispatchers.Main) {
                                if (location != null) {
                                    // Point.fromLngLat takes longitude first, unlike the Geocoder
                                    // result's latitude/longitude order.
                                    val point = Point.fromLngLat(location.longitude, location.latitude)
                                    mapboxMap.flyTo(CameraOptions.Builder().center(point).zoom(16.0).build())
                                    handleLocationUpdate(point)
                                } else {
                                    Toast.makeText(context, "Alamat tidak ditemukan.", Toast.LENGTH_SHORT).show()
                                }
                            }
                        } catch (e: IOException) {
                            withContext(Dispatchers.Main) {
                                Toast.makeText(context, "Layanan pencarian tidak tersedia.", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    // Clearing focus runs right after the lookup is launched, without waiting for
                    // its result.
                    binding.searchView.clearFocus()
                }
                return true
            }
            override fun onQueryTextChange(newText: String?): Boolean { return false }
        })
    }

    fun showLoader(isLoading: Boolean) {
        // Works on _binding through safe calls, so network callbacks can call it after the view is
        // gone without throwing.
        _binding?.mapProgressBar?.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    /**
     * Each call asks the server for every record; the response replaces all current server markers
     * or clears them on failure.
     */
    private fun loadServerMarkers() {
        // Without the annotation manager the markers would be dropped; the style callback loads them.
        if (!isAdded || pointAnnotationManager == null) return
        showLoader(true)

        val url = Konfigurasi.URL_TAMPIL_MAP_PENDATAAN_ALL

        val stringRequest = StringRequest(Request.Method.GET, url,
            { response ->
                if (!isAdded) {
                    showLoader(false)
                    return@StringRequest
                }
                try {
                    val jsonObject = JSONObject(response)
                    // The body must be an object with status "success" and a data array; anything
                    // else clears the server markers.
                    if (jsonObject.getString("status") == "success" && jsonObject.has("data")) {
                        val dataText = jsonObject.getJSONArray("data").toString()
                        // The TypeToken keeps the List<PjuData> element type that Kotlin generics
                        // erase at runtime, so Gson builds PjuData objects and not maps.
                        val pjuList = Gson().fromJson<List<PjuData>>(dataText, object : TypeToken<List<PjuData>>() {}.type)
                        addServerMarkersToMap(pjuList)
                    } else {
                        clearServerMarkers()
                    }
                } catch (e: JSONException) {
                    Log.e("MenuFragment", "Error parsing JSON: ${e.message}")
                    clearServerMarkers()
                } finally {
                    // The loader is hidden whether parsing worked or not.
                    showLoader(false)
                }
            },
            {
                if (isAdded) {
                    Toast.makeText(context, "Gagal memuat data: ${it.message}", Toast.LENGTH_SHORT).show()
                    clearServerMarkers()
                    showLoader(false)
                }
            }
        )
        // The queue is created on first use and reused afterwards, across view recreations as
        // well, until onDestroy stops it.
        val queue = requestQueue ?: Volley.newRequestQueue(requireContext()).also { requestQueue = it }
        queue.add(stringRequest)
    }

    private fun addServerMarkersToMap(pjuDataList: List<PjuData>) {
        if (!isAdded) return
        // Old server markers are removed first, so repeated loads replace markers and never
        // duplicate them.
        clearServerMarkers()

        val style = mapboxMap.getStyle()
        // Both icons are registered on the current style by id, so after a style change they are
        // registered again on the next load.
        style?.addImage("icon_my_marker", bitmapFromDrawableRes(requireContext(), R.drawable.icon_my_marker)!!)
        style?.addImage("icon_others_marker", bitmapFromDrawableRes(requireContext(), R.drawable.icon_others_marker)!!)

        // Collects the user's own points even when other markers are hidden, so the camera fit
        // depends only on the user's records.
        val myMarkerPoints = mutableListOf<Point>()

        val pointAnnotationOptionsList = pjuDataList.mapNotNull { pjuData ->
            try {
                // Koordinat is a "lat,lon" string: "-7.35, 108.22" splits into two parts and gives
                // Point.fromLngLat(108.22, -7.35). Strings without exactly two parts are skipped.
                val koordinatParts = pjuData.koordinat.split(",")
                if (koordinatParts.size == 2) {
                    val lat = koordinatParts[0].trim().toDouble()
                    val lon = koordinatParts[1].trim().toDouble()
                    val point = Point.fromLngLat(lon, lat)

                    // If idPetugas is null, this matches only records whose id_petugas is also
                    // null.
                    val isMyData = pjuData.id_petugas == idPetugas
                    if (isMyData) {
                        myMarkerPoints.add(point)
                    }

                    if (!isMyData && !isOthersMarkerVisible) {
                        return@mapNotNull null
                    }

                    val iconImageId = if (isMyData) "icon_my_marker" else "icon_others_marker"

                    // The whole record is stored on the annotation as JSON so the click listener
                    // can rebuild it without another request.
                    val jsonObject = Gson().toJsonTree(pjuData).asJsonObject
                    PointAnnotationOptions()
                        .withPoint(point)
                        .withIconImage(iconImageId)
                        .withData(jsonObject)
                } else {
                    null
                }
            } catch (e: Exception) {
                null
            }
        }

        // All annotations are created in one batch, and only these are tracked as server markers.
        pointAnnotationManager?.create(pointAnnotationOptionsList)?.let { serverDataMarkers.addAll(it) }

        if (myMarkerPoints.isNotEmpty()) {
            // The camera moves to the user's own markers on every successful load, including
            // reloads from onResume and the toggles.
            fitCameraToMarkers(myMarkerPoints)
        }
    }

    private fun fitCameraToMarkers(coordinates: List<Point>) {
        if (!isAdded || coordinates.isEmpty()) return

        // Two or more points get a camera that fits them all with 80 px padding on each side; a
        // single point has no extent to fit, so it is centered at zoom 15.
        val cameraOptions = if (coordinates.size > 1) {
            val edgeInsets = EdgeInsets(80.0, 80.0, 80.0, 80.0)
            mapboxMap.cameraForCoordinates(coordinates, edgeInsets, null, null)
        } else {
            CameraOptions.Builder().center(coordinates.first()).zoom(15.0).build()
        }
        mapboxMap.flyTo(cameraOptions)
    }

    private fun clearServerMarkers() {
        // The manager deletes the annotations and the list is cleared after, so the two stay in
        // step.
        pointAnnotationManager?.delete(serverDataMarkers)
        serverDataMarkers.clear()
    }

    private fun showPjuInfoBottomSheet(pjuData: PjuData) {
        if (!isAdded) return
        // Own records get a short sheet that links to DetailPendataan; other ids' records get a
        // read-only sheet with photo and author.
        val isMyMarker = pjuData.id_petugas == idPetugas

        if (isMyMarker) {
            val bottomSheetDialog = BottomSheetDialog(requireContext())
            val view = layoutInflater.inflate(R.layout.bottom_sheet_pju_detail, null)
            val detailTextKoordinat: TextView = view.findViewById(R.id.detail_koordinat)
            val detailTextAlamat: TextView = view.findViewById(R.id.detail_alamat)
            val btnGotoDetail: Button = view.findViewById(R.id.btn_goto_detail)
            detailTextKoordinat.text = pjuData.koordinat ?: "N/A"
            detailTextAlamat.text = pjuData.alamat ?: "Alamat tidak tersedia"
            btnGotoDetail.setOnClickListener {
                val intent = Intent(requireContext(), DetailPendataan::class.java)
                // The whole record goes to DetailPendataan through the extra named PJU_DATA.
                intent.putExtra("PJU_DATA", pjuData)
                startActivity(intent)
                bottomSheetDialog.dismiss()
            }
            bottomSheetDialog.setContentView(view)
            bottomSheetDialog.show()
        } else {
            val bottomSheetDialog = BottomSheetDialog(requireContext())
            val view = layoutInflater.inflate(R.layout.bottom_sheet_other_pju_detail, null)

            val ivDetailFoto: ImageView = view.findViewById(R.id.other_detail_foto)
            val tvDetailPetugas: TextView = view.findViewById(R.id.other_detail_petugas)
            val tvDetailAlamat: TextView = view.findViewById(R.id.other_detail_alamat)
            val tvDetailKoordinat: TextView = view.findViewById(R.id.other_detail_koordinat)

            tvDetailPetugas.text = "Oleh: ${pjuData.nama_petugas ?: "Data tidak tersedia"}"
            tvDetailAlamat.text = pjuData.alamat ?: "Alamat tidak tersedia"
            tvDetailKoordinat.text = pjuData.koordinat ?: "Koordinat tidak tersedia"

            // Shows the first photo path that is non-empty, checking foto1, then foto2, then
            // foto3.
            val fotoUrl = when {
                !pjuData.foto1.isNullOrEmpty() -> pjuData.foto1
                !pjuData.foto2.isNullOrEmpty() -> pjuData.foto2
                !pjuData.foto3.isNullOrEmpty() -> pjuData.foto3
                else -> null
            }

            if (fotoUrl != null) {
                // Stored photo values are paths added to the uploads base URL; while loading the
                // placeholder color shows, and on failure the broken-image drawable.
                val fullUrl = Konfigurasi.BASE_URL_UPLOADS + fotoUrl
                Glide.with(this)
                    .load(fullUrl)
                    .placeholder(R.color.colorOnSurfaceVariant)
                    .error(R.drawable.image_broken_bold)
                    .into(ivDetailFoto)
            } else {
                ivDetailFoto.setImageResource(R.drawable.image_broken_bold)
            }

            bottomSheetDialog.setContentView(view)
            bottomSheetDialog.show()
        }
    }

    /**
     * Draws the drawable onto an ARGB_8888 bitmap of its own intrinsic size; returns null only
     * when the resource cannot be loaded as a drawable.
     */
    private fun bitmapFromDrawableRes(context: Context, @DrawableRes resourceId: Int): Bitmap? {
        return ContextCompat.getDrawable(context, resourceId)?.let { drawable ->
            val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            bitmap
        }
    }

    override fun onResume() {
        super.onResume()
        // On the first resume the style has not loaded yet, so this returns early and the style
        // callback does the first load; later resumes, such as coming back from Pendataan, refresh
        // the markers.
        loadServerMarkers()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Listeners are removed before the binding is dropped so they cannot call back into a
        // destroyed view.
        mapboxMapView.gestures.removeOnMoveListener(onMoveListener)
        mapboxMapView.location.removeOnIndicatorPositionChangedListener(onIndicatorPositionChangedListener)
        _binding = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stopping the queue here, not in onDestroyView, matches how it is kept across view
        // recreations.
        requestQueue?.stop()
    }

    /**
     * Holds the fragment through a WeakReference and runs the stored callback once location access
     * is available.
     */
    class LocationPermissionHelper(private val fragment: WeakReference<Fragment>) {
        /**
         * Replaced by each checkPermissions call, so only the most recent callback runs when the
         * result comes back.
         */
        private var onPermissionsGranted: () -> Unit = {}
        private val requestPermissionLauncher: ActivityResultLauncher<Array<String>>? = fragment.get()?.registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { permissions ->
            val fineLocationGranted = permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true
            val coarseLocationGranted = permissions[Manifest.permission.ACCESS_COARSE_LOCATION] == true

            // Either fine or coarse access is enough to go on; only when both are refused is a
            // toast shown and the callback skipped.
            if (!fineLocationGranted && !coarseLocationGranted) {
                Toast.makeText(fragment.get()?.requireContext(), "Izin lokasi diperlukan untuk fitur peta.", Toast.LENGTH_LONG).show()
            } else {
                onPermissionsGranted()
            }
        }

        /**
         * Only fine location is checked up front, so a user with coarse access alone is asked
         * again, and the result callback then goes on because coarse counts.
         */
        fun checkPermissions(onGranted: () -> Unit) {
            onPermissionsGranted = onGranted
            // If the fragment has already been collected, nothing happens and the callback never
            // runs.
            fragment.get()?.requireActivity()?.let { activity ->
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    onPermissionsGranted()
                } else {
                    requestPermissionLauncher?.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        )
                    )
                }
            }
        }
    }
}
