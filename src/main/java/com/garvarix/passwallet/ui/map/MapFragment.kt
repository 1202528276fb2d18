/*
 * Shows the user's passes as clustered markers on a Google map and lets taps on markers open a
 * pass list or zoom in. onViewCreated prepares the views, shows the last map snapshot as a
 * placeholder and requests the map; setupMap then configures the map and the ClusterManager, and
 * onMapLoaded marks the map ready and runs any deferred camera action. Each tracked-data change
 * (from onResume or the base class) clears all subscriptions, waits for observeLock, then fetches
 * passes, builds cluster items through mapRepository and fits the camera, while a separate stream
 * adds locations for updated passes. The flags iconsLoading, shouldFitBounds and openListOnClick
 * are shared state across these callbacks.
 */
package com.garvarix.passwallet.ui.map

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.LocationManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import com.garvarix.passwallet.R
import com.garvarix.passwallet.PassWalletApplication
import com.garvarix.passwallet.analytics.Analytics
import com.garvarix.passwallet.common.Settings
import com.garvarix.passwallet.data.pass.MapRepository
import com.garvarix.passwallet.data.pass.model.TrackedData
import com.garvarix.passwallet.sdk.SdkPass
import com.garvarix.passwallet.ui.base.BaseFragment
import com.garvarix.passwallet.ui.list.PassListActivity
import com.garvarix.passwallet.ui.main.dialog.MapFilterDialogFragment
import com.garvarix.passwallet.ui.main.menu.BottomMenuView
import com.garvarix.passwallet.ui.main.menu.MenuDestination
import com.garvarix.passwallet.utils.dpToPx
import com.garvarix.passwallet.utils.getScreenWidth
import com.garvarix.passwallet.utils.hasPermission
import com.garvarix.passwallet.utils.hide
import com.garvarix.passwallet.utils.isConnected
import com.garvarix.passwallet.utils.resolveThemeAttributeData
import com.garvarix.passwallet.utils.resolveThemeAttributeResourceId
import com.garvarix.passwallet.utils.setSnapshotDone
import com.garvarix.passwallet.utils.setVisible
import com.garvarix.passwallet.utils.show
import app.geo.expand
import cluster.MapPassItem
import cluster.MapClusterRenderer
import state.PassUpdated
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.maps.android.clustering.ClusterManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import kotlin.math.abs
import kotterknife.bindView

class MapFragment : BaseFragment() {

    companion object {
        /**
         * Shared by every instance through the companion: written when a loaded map is snapshotted
         * and shown in blackView on the next onViewCreated, so a new map view starts from the last
         * captured image instead of a blank area.
         */
        var snapshotBitmap: Bitmap? = null
        fun newInstance(): MapFragment {
            return MapFragment()
        }
    }

    private val mapRepository by lazy(MapRepositoryProvider)
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    private         val visibleSubject = BehaviorSubject.create<Boolean>()
    private var googleMap: GoogleMap? = null
    private var clusterManager: ClusterManager<MapPassItem>? = null
    private val disposables = CompositeDisposable()
    /**
     * Blocks a second cluster load while one is running; reset on success, on error and whenever
     * onTrackedDataChanged starts over.
     */
    private var iconsLoading: Boolean = false
    /**
     * 16dp converted to pixels in onViewCreated; used both as the camera padding and in
     * clampBoundsToPadding.
     */
    private var boundsPadding: Int = 0
    private var mapReady: Boolean = false
    private var tutorialVisible: Boolean = false
    private var visibleBounds: LatLngBounds? = null
    /**
     * Holds only one action: a second whenMapReady call before the map loads replaces the first.
     */
    private var pendingMapAction: (()->Unit)? = null
    /**
     * The camera is fitted to the icons once per true value; fitCameraToIcons turns it off and
     * closing the filter dialog turns it back on.
     */
    private var shouldFitBounds: Boolean = true // first set to true
    private var snapshotRequested: Boolean = false 
    /**
     * True means marker and cluster taps open PassListActivity; set to false for tracked data with
     * a custom filter, after which taps zoom in instead.
     */
    private var openListOnClick = true
    private val bottomMenuView: BottomMenuView by bindView(R.id.bottom_buttons)

    private val emptyTextView: TextView by bindView(R.id.no_location_text)

    private val blackView: ImageView by bindView(R.id.black)

    private val shadowView: View by bindView(R.id.shadow_view)

    /**
     * Runs the action now if onMapLoaded has already run, otherwise stores it so onMapLoaded runs
     * it.
     */
    private fun whenMapReady(action: () -> Unit) {
        if (mapReady) action() else pendingMapAction = action
    }

    /**
     * The snapshot is only taken when snapshotRequested is set and the state is not yet saved;
     * setSnapshotDone is called without waiting for the snapshot callback.
     */
    private fun onMapLoaded(googleMap: GoogleMap) {
        blackView.hide()
        mapReady = true
        pendingMapAction?.invoke()
        if (snapshotRequested && !isStateSaved) {
            googleMap.snapshot {
                snapshotBitmap = it
            }
            setSnapshotDone(true)
        }
    }

    private fun showMapFilterDialog() {
        // Does nothing while emptyTextView is at exactly alpha 1.0f.
        if (emptyTextView.alpha == 1.0f) {
            return
        }
        val fragment = MapFilterDialogFragment()
        // Closing the filter dialog re-arms shouldFitBounds so the next icon load refits the
        // camera to the filtered passes.
        fragment.setOnDismissListener {
            setShouldFitBounds(true)
        }
        fragment.show(childFragmentManager, "MapFilterDialogFragment")
        Analytics.logActionBarTap(Analytics.ActionBarTap.FILTER_MAP)
    }

    private fun setupListeners() {
        bottomMenuView.setOnClickListener {
            onTutorialDismissed()
        }
        // Any menu choice marks the tutorial as shown and collapses the menu before dispatching,
        // so the tutorial overlay never stays open after a selection.
        bottomMenuView.onMenuItemClicked = { action->
            Settings.getInstance().setWasMainTutorialShown(true)
            tutorialVisible = false
            setBottomMenuExpanded(tutorialVisible)
            if(action == MenuDestination.FirstDestination){
                showMapFilterDialog()
            }
            if(action == MenuDestination.SecondDestination){
                openSecondDestination()
            }
            if(action == MenuDestination.FourthDestination){
                openFourthDestination()
            }
            if(action == MenuDestination.ThirdDestination){
                openThirdDestination()
            }
        }
    }

    private fun onTutorialDismissed() {
        Settings.getInstance().setWasMainTutorialShown(true)
        tutorialVisible = false
        setBottomMenuExpanded(false)
    }

    /**
     * Expanded means full height with the tutorial background; collapsed restores the fixed menu
     * height and the themed side-menu colour. Buttons are enabled only in the expanded state.
     */
    private fun setBottomMenuExpanded(expanded: Boolean) {
        bottomMenuView.setButtonsEnabled(expanded)
        if (expanded) {
            bottomMenuView.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            bottomMenuView.setBackgroundResource(R.drawable.tutorial_background)
        } else {
            bottomMenuView.layoutParams.height =
                resources.getDimensionPixelSize(R.dimen.bottom_menu_height)
            bottomMenuView.setBackgroundColor(
                resolveThemeAttributeData(requireContext().theme, R.attr.sideMenuBackground)
            )
        }
    }

    private fun openPassList(passes: List<MapPassItem>) {
        val context = this.activity ?: return
        // A cluster holds one item per location, so a pass with three locations in the same
        // cluster appears three times; distinct reduces that to one entry.
        val sdkPasses = passes.map { it.pass }.distinct()
        context.startActivity(PassListActivity.newIntent(context, sdkPasses))
    }

    private fun toggleTutorial() {
        tutorialVisible = !tutorialVisible
        setBottomMenuExpanded(tutorialVisible)
    }

    @SuppressLint("MissingPermission")
    private fun enableMyLocation() {
        // Only fine location enables the my-location layer here, while the location button also
        // accepts coarse location.
        if (requireContext().hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            googleMap?.isMyLocationEnabled = true
        }
    }

    /**
     * Adds one cluster item per location of the pass, hides the no-locations text and reclusters;
     * items already on the map are kept.
     */
    private fun addPassLocations(pass: SdkPass) {
        val locations = pass.locations
        for (location in locations) {
            clusterManager?.addItem(
                MapPassItem(
                    pass,
                    LatLng(location.latitude, location.longitude)
                )
            )
        }
        updateEmptyView(false)
        clusterManager?.cluster()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_map, container, false)
    }

    /**
     * disposables is also cleared on every tracked-data change; this call stops any streams still
     * running when the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        disposables.clear()
    }

    /**
     * Narrows wide bounds so the camera still shows icons. lngSpan is the longitude width visible
     * at setupMap time; without it the bounds are returned unchanged. With a 1080px screen, 48px
     * padding and lngSpan 10°, paddingLngSpan = 10 * 984 / 1080 / 2 ≈ 4.56°. Bounds at least 10°
     * wide are tested against a window of ±4.56° around their centre: if any model lies inside,
     * the original bounds are kept; if none does, a window of ±4.56° around the first model is
     * returned. models.first() relies on fitCameraToIcons passing a non-empty list.
     */
    private fun clampBoundsToPadding(
        bounds: LatLngBounds,
        models: ArrayList<MapPassItem>
    ): LatLngBounds {
        val lngSpan = visibleBounds?.let {
            abs(it.southwest.longitude - it.northeast.longitude)
        } ?: return bounds

        val paddingPixels = requireContext().getScreenWidth() - (2 * boundsPadding)
        val paddingLngSpan = lngSpan * paddingPixels / requireContext().getScreenWidth() / 2.0f
        val deltaLng = abs(bounds.northeast.longitude - bounds.southwest.longitude)
        val shouldClamp = deltaLng >= lngSpan
        val clampedBounds = LatLngBounds(
            LatLng(
                bounds.southwest.latitude,
                bounds.center.longitude - paddingLngSpan
            ),
            LatLng(
                bounds.northeast.latitude,
                bounds.center.longitude + paddingLngSpan
            )
        )

        if (shouldClamp) {
            val centeredOnIcons = models.any { clampedBounds.contains(it.position) }
            if (!centeredOnIcons) {
                val modelToFocus = models.first().position
                return LatLngBounds(
                    LatLng(bounds.southwest.latitude, modelToFocus.longitude - paddingLngSpan),
                    LatLng(bounds.northeast.latitude, modelToFocus.longitude + paddingLngSpan)
                )
            }
        }

        return bounds
    }

    /**
     * Does nothing while googleMap is still null.
     */
    fun animateCamera(update: CameraUpdate) = googleMap?.animateCamera(update)

    fun setShouldFitBounds(fitBounds: Boolean) {
        shouldFitBounds = fitBounds
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Used only by the location button set up in setupMap.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireActivity())
        boundsPadding = dpToPx(view.context, 16f).toInt()

        // Dismisses any filter dialog left from before the view was recreated.
        hideFilterDialog()

        bottomMenuView.setVisible(openListOnClick)
        shadowView.setVisible(openListOnClick)

        setupListeners()
        
        // The snapshot stays visible until onMapLoaded hides blackView.
        blackView.setImageBitmap(snapshotBitmap)
        val mapFragment = childFragmentManager.findFragmentById(R.id.mapview) as SupportMapFragment?
        mapFragment?.view?.setBackgroundColor(
            resolveThemeAttributeData(requireContext().theme, R.attr.mapBackground)
        )
        mapFragment?.getMapAsync { map ->
            this.setupMapReady(map)
        }
        // The tutorial overlay is shown until the settings flag records that it was seen.
        tutorialVisible = !Settings.getInstance().isWasMainTutorialShown
        setBottomMenuExpanded(tutorialVisible)
    }

    private fun setupMapReady(map: GoogleMap){
        googleMap = map
        setupMap()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Leaving the screen closes the filter dialog so it is not shown over another page.
        if (!isVisibleToUser) {
            hideFilterDialog()
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads the map on every resume when tracked data is available.
        getTrackedData()?.let {
            onTrackedDataChanged(it)
        }
    }

    private fun hideFilterDialog() {
        // Dismisses the dialog only when a fragment with that tag exists and is a
        // MapFilterDialogFragment.
        when (val fragment = fragmentManager?.findFragmentByTag("MapFilterDialogFragment")) {
            is MapFilterDialogFragment -> fragment.dismiss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Paired with selectPass in observePassesFor, which selects a pass for custom-filtered
        // data.
        mapRepository.clearSelectedPass()
    }

    private fun hideControlsForTrackedData(trackedData: TrackedData) {
        // Only tracked data with a custom filter hides the menu; otherwise the current controls
        // stay as they are.
        if (trackedData.customFilter == null) {
            return
        }
        openListOnClick = false
        bottomMenuView.setVisible(false)
        shadowView.setVisible(false)
    }

    override fun onTrackedDataChanged(trackedData: TrackedData) {
        // Updates arriving while the fragment is not visible are dropped; onResume triggers a
        // reload later.
        if (!userVisibleHint) {
            return
        }

        super.onTrackedDataChanged(trackedData)

        bottomMenuView.refreshScanMode()

        if (!context.isConnected()) {
            showNoInternetAlert()
        }

        // Old fetch, cluster and update streams must stop before new ones start, and iconsLoading
        // is reset because a cancelled load would never clear it.
        disposables.clear()
        iconsLoading = false
        // The three steps run only after observeLock emits; controls are hidden first so
        // openListOnClick is final before markers can be tapped.
        observeLock()?.observeOn(AndroidSchedulers.mainThread())?.subscribe {
            hideControlsForTrackedData(trackedData)
            observePassesFor(trackedData)
            observeStoreUpdates(trackedData)
        }?.addTo(disposables)

        getBaseActivity()?.getSnackbarView()?.setOnClickListener { toggleTutorial() }
    }

    @SuppressLint("CheckResult")
    private fun setupMap() {
        enableMyLocation()

        // enableMyLocation above already tolerates a null map; the rest of the setup needs one.
        val map = googleMap ?: return

        map.uiSettings?.isZoomControlsEnabled = false
        map.uiSettings?.isTiltGesturesEnabled = false
        map.uiSettings?.isMyLocationButtonEnabled = false
        map.isIndoorEnabled = true
        map.isBuildingsEnabled = true
        // Same zoom level as the location button uses, so centring on the user never zooms past
        // the cap.
        map.setMaxZoomPreference(14f)

        clusterManager = ClusterManager<MapPassItem>(requireContext(), map).apply {
            setRenderer(MapClusterRenderer(requireContext(), map, this))
        }
        // Returning true consumes the click, so the map's default marker behaviour is replaced by
        // the ClusterManager handling.
        map.setOnMarkerClickListener {
            if (it != null) {
                clusterManager?.onMarkerClick(it)
            }
            true
        }

        clusterManager?.apply {
            setOnClusterItemClickListener { itemClicked ->
                if (openListOnClick) {
                    openPassList(listOf(itemClicked))
                } else {
                    // Zooms one level in around the tapped item instead of opening the list.
                    animateCamera(CameraUpdateFactory.newLatLngZoom(itemClicked.position, map.cameraPosition.zoom+1))
                }
                true
            }
            setOnClusterClickListener { clusterClicked ->
                if (openListOnClick) {
                    openPassList(clusterClicked.items.toList())
                } else {
                    animateCamera(CameraUpdateFactory.newLatLngZoom(clusterClicked.position, map.cameraPosition.zoom+1))
                }
                true
            }
        }
        // Animation is re-enabled only when the camera settles; bulk reloads switch it off so
        // clearing and adding items does not animate.
        map.setOnCameraIdleListener {
            clusterManager?.setAnimation(true)
            clusterManager?.onCameraIdle()
        }
        map.setMapStyle(
            MapStyleOptions.loadRawResourceStyle(
                requireContext(), requireContext().theme.resolveThemeAttributeResourceId(
                    R.attr.mapStyle
                )
            )
        )
        map.setOnMapLoadedCallback {
            onMapLoaded(map)
        }

        val locationButton = this@MapFragment.view?.findViewById<AppCompatImageButton>(R.id.map_location_button)
        locationButton?.setOnClickListener {
            hideSnackbar()
            // Either fine or coarse permission is accepted; without one the button does nothing.
            // If GPS is off, a dialog offers to open the system location settings instead of
            // locating.
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                val locationManager = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    AlertDialog.Builder(requireContext())
                        .setTitle(resources.getText(R.string.gps_dialog_title))
                        .setMessage(resources.getText(R.string.gps_dialog_message))
                        .setPositiveButton(resources.getText(R.string.gps_dialog_button)){_,_ ->
                            requireContext().startActivity(Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                        }.show()

                } else {

                    // A fresh cancellation token is passed and never cancelled; a null location
                    // leaves the camera where it is.
                    fusedLocationClient.getCurrentLocation(
                        LocationRequest.PRIORITY_HIGH_ACCURACY,
                        CancellationTokenSource().token
                    ).addOnSuccessListener { location ->
                        location ?: return@addOnSuccessListener
                        val currentLatLng = LatLng(location.latitude, location.longitude)
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 14f))
                    }
                }
            }
        }
        visibleSubject.onNext(true)

        // Captured once per map setup; clampBoundsToPadding uses this width for every later fit.
        visibleBounds = map.projection.visibleRegion.latLngBounds
    }

    /**
     * Skips the load while hidden or while another load is running, so only one
     * getClusterObservable subscription builds items at a time.
     */
    private fun handleFullLoad(passes: List<SdkPass>) {
        if (!userVisibleHint) {
            return
        }
        if (iconsLoading) {
            return
        }
        iconsLoading = true

        mapRepository.getClusterObservable(
            passes,
            addMap = true
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onIconsLoaded(it) }, {
                // On error the flag is cleared so the next tracked-data change can load again; the
                // map keeps its cleared state.
                iconsLoading = false
            }).addTo(disposables)
    }

    /**
     * The flag is cleared before the null check so a null result still unblocks later loads.
     */
    private fun onIconsLoaded(models: ArrayList<MapPassItem>?) {
        iconsLoading = false
        models ?: return

        clusterManager?.setAnimation(false)
        clusterManager?.clearItems()
        clusterManager?.addItems(models)
        clusterManager?.cluster()

        // Camera fitting is deferred to onMapLoaded when the map has not finished loading.
        whenMapReady {
            fitCameraToIcons(models)
        }
    }

    private fun fitCameraToIcons(models: ArrayList<MapPassItem>) {
        // An empty list never moves the camera and leaves shouldFitBounds set for the next load.
        if (models.size > 0 && shouldFitBounds) {
            shouldFitBounds = false
            val boundsBuilder = LatLngBounds.builder()
            for (model in models) {
                boundsBuilder.include(model.position)
            }
            val bounds = boundsBuilder.build()
            animateCamera(
                CameraUpdateFactory.newLatLngBounds(
                    clampBoundsToPadding(bounds, models).expand(),
                    boundsPadding
                )
            )
        }
    }

    /**
     * The warning text is set only when showing; hiding leaves the previous text in place.
     */
    private fun updateEmptyView(visible: Boolean) {
        emptyTextView.apply { if (visible) show() else hide() }
        if (visible) {
            emptyTextView.setText(R.string.map_warn_no_locations)
        }
    }

    private fun observePassesFor(trackedData: TrackedData) {
        val passRepository = PassWalletApplication.instance.passRepository
        passRepository?.fetchTracked(trackedData)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe { passes ->
                googleMap?.clear()
                clusterManager?.setAnimation(false)
                clusterManager?.clearItems()

                // For custom-filtered data the first fetched pass becomes the selected pass in
                // mapRepository.
                if (trackedData.customFilter != null) {
                    passes.firstOrNull()?.let { mapRepository.selectPass(it) }
                }

                enableMyLocation()
                handleFullLoad(passes)
                // The no-locations text follows whether the fetched list is empty, independently
                // of the cluster load.
                updateEmptyView(passes.isEmpty())
            }
            ?.addTo(disposables)
    }

    /**
     * Only PassUpdated events change the map; every other change event is ignored.
     */
    private fun observeStoreUpdates(trackedData: TrackedData) {
        val passRepository = PassWalletApplication.instance.passRepository
        passRepository?.trackPassChanges(trackedData)
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe { event ->
                when (event) {
                    is PassUpdated -> addPassLocations(event.pass)
                    else -> Unit
                }
            }
            ?.addTo(disposables)
    }
}
