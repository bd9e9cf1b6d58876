/*
 * Shows emergency pharmacies on a Google map that sits inside this fragment's view. Once the view
 * is created, the child SupportMapFragment's async callback pushes the map into a BehaviorSubject.
 * A subscriber to that subject styles the map, builds the cluster manager and tells the view model
 * the map is ready. It then either shows the pharmacy passed as an argument (phones only) or
 * starts observing the view model's bounds, state and selection. Loaded states redraw the
 * clustered markers and fit the camera to them, while a selection zooms to one pharmacy and slides
 * in its details. When the view is destroyed, its subscriptions are cleared and the subject is
 * replaced.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.emergency

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.transition.TransitionManager
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.maps.android.clustering.ClusterManager
import norlator.mobile.wub.de.apothekeelixier.commons.addTo
import norlator.mobile.wub.de.apothekeelixier.model.map.cluster.PharmacyClusterItem
import norlator.mobile.wub.de.apothekeelixier.domain.changepharmacy.model.PharmacyItem
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import norlator.mobile.wub.de.apothekeelixier.modules.locationManager.LocationManager
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.emergency.EmergencyPharmacy
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment
import norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy.ClusterManagerBuilder
import norlator.mobile.wub.de.apothekeelixier.ui.commons.ViewUtils
import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentReplacer
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.SlideUpAnimator
import norlator.mobile.wub.de.apothekeelixier.ui.map.GermanyCameraUpdate
import norlator.mobile.wub.de.apothekeelixier.utils.NetworkUtils
import norlator.mobile.wub.de.apothekeelixier.utils.rx.ErrorConsumer
import norlator.mobile.wub.de.apothekeelixier.commons.argument
import norlator.mobile.wub.de.apothekeelixier.commons.withArguments
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.subjects.BehaviorSubject
import javax.inject.Inject
import kotlinx.android.synthetic.main.fragment_emergency_map.*
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class EmergencyMapFragment : BaseFragment(R.layout.fragment_emergency_map) {

    @Inject lateinit var locationManager: LocationManager
    @Inject lateinit var viewModelFactory: ViewModelProvider.Factory
    @Inject lateinit var networkUtils: NetworkUtils
    @Inject lateinit var deviceType: DeviceType
    @Inject lateinit var clusterManagerBuilder: ClusterManagerBuilder
    @Inject lateinit var germanyCameraUpdate: GermanyCameraUpdate

    /**
     * Assigned in setupClusterManager, which runs inside setupMap, so every path that reaches
     * showPharmacies after the map is ready finds it initialized.
     */
    private lateinit var clusterManager: ClusterManager<PharmacyItem>
    /**
     * Read from the fragment arguments under the key that newInstance writes; null means no
     * preselected pharmacy.
     */
    private var pharmacyArg: EmergencyPharmacy? by argument("PHARMACY_KEY")
    /**
     * Stays null until observeViewModel assigns it, and every call made through it before then
     * does nothing. On phones given a pharmacy argument, observeViewModel is never called.
     */
    private var viewModel: EmergencyPharmacyViewModel? = null

    private val loadSubscription: Disposable = Disposables.empty()
    /**
     * Holds the map subscriptions of the current view only; onDestroyView clears it.
     */
    private val disposables: CompositeDisposable = CompositeDisposable()

    // Emits the map once it is ready
    private var mapSubject = BehaviorSubject.create<GoogleMap>()
    /**
     * A BehaviorSubject replays the last map to each new subscriber, so subscriptions made before
     * or after the map is ready both receive it. A new view gets a new subject, so an old view's map
     * is not replayed to it.
     */
    private val mapObservable: Observable<GoogleMap> get() = mapSubject

    /**
     * Ignores every state except Loaded. Each Loaded state adds a fresh subscription, and because
     * the subject replays the ready map, showPharmacies runs at once with that state's list.
     */
    private val mapStateObserver = Observer<EmergencyState> { state ->
        if (state is EmergencyState.Loaded) {
            mapObservable.subscribe({ showPharmacies(it, state.pharmacies) },
                    ErrorConsumer("Could not load pharmacies on map"))
                    .addTo(disposables)
        }
    }

    companion object Factory {
        /**
         * The vendor may be null, which leads to the view-model path in restoreMapState.
         */
        fun newInstance(vendor: EmergencyPharmacy?): EmergencyMapFragment =
                EmergencyMapFragment().withArguments("PHARMACY_KEY" to vendor)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        subscribeToMap()
    }

    override fun onDestroyView() {
        // Cleared, not disposed, so the next view's subscriptions are kept.
        disposables.clear()
        mapSubject = BehaviorSubject.create()
        loadSubscription.dispose()
        super.onDestroyView()
    }

    /**
     * Replaces all markers with one cluster item per pharmacy. An empty list moves the camera to
     * the Germany-wide view instead, so buildBounds is never called with no points.
     */
    private fun showPharmacies(map: GoogleMap, pharmacies: List<EmergencyPharmacy>) {
        clusterManager.clearItems()

        clusterManager.addItems(pharmacies.mapTo(ArrayList<PharmacyItem>(pharmacies.size)) { PharmacyClusterItem(it) })

        val mapUpdate = if (pharmacies.isEmpty()) {
            germanyCameraUpdate.create()
        } else {
            buildCameraUpdate(pharmacies)
        }

        map.animateCamera(mapUpdate)
    }

    /**
     * setupMap has to run before restoreMapState, because restoring may call showPharmacies, which
     * needs the cluster manager built in setupMap.
     */
    private fun subscribeToMap() {
        getMapFragment().getMapAsync(OnMapReadyCallback { mapSubject.onNext(it) })
        mapObservable.subscribe({
            setupMap(it)
            viewModel?.onMapReady()
            restoreMapState(it)
        }, ErrorConsumer("Cold not load google map"))
                .addTo(disposables)
    }

    private fun hideDetailsPanel() {
        // Animates the container's visibility change within loading_layout.
        TransitionManager.beginDelayedTransition(loading_layout)
        emergency_pharmacy_details_container!!.setVisible(false)
    }

    private fun restoreMapState(map: GoogleMap) {
        val pharmacy = pharmacyArg
        // Tablets always take the view-model path and ignore the argument. A phone given a
        // pharmacy shows its details and a single marker, zoomed to 15.4 through
        // buildCameraUpdate.
        if (deviceType.isPhone() && pharmacy != null) {
            showPharmacyDetails(pharmacy)
            showPharmacies(map, listOf(pharmacy))
        } else {
            observeViewModel(map)
        }
    }

    @SuppressLint("MissingPermission")
    private fun observeViewModel(map: GoogleMap) {
        // Bound to this fragment's view, so these observers go with it.
        val lifecycleOwner: LifecycleOwner = viewLifecycleOwner
        // Scoped to the activity rather than this fragment. If there is no activity, viewModel is
        // set to null and nothing is observed.
        viewModel = activity?.let {
            ViewModelProviders.of(it, viewModelFactory)[EmergencyPharmacyViewModel::class.java]
        }
        viewModel?.let { vm ->
            vm.mapBounds.observe(lifecycleOwner, Observer { bounds ->
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, getMapPadding()))
            })
            vm.state.observe(lifecycleOwner, mapStateObserver)
            vm.selectedPharmacy.observe(lifecycleOwner, Observer { pharmacy ->
                showPharmacy(map, pharmacy)
                ErrorConsumer("Could not display $pharmacy on map")
            })
        }
    }

    /**
     * First draws the single marker through showPharmacies, then animates again to the pharmacy's
     * own point. Missing coordinates fall back to 0.0 latitude and longitude.
     */
    private fun showPharmacy(map: GoogleMap, pharmacy: EmergencyPharmacy) {
        showPharmacies(map, listOf(pharmacy))
        val location = pharmacy.location
        val targetLatLng = LatLng(location.geoLocation?.latitude ?: 0.0, location.geoLocation?.longitude ?: 0.0)
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(targetLatLng, 15.4f))
        showPharmacyDetails(pharmacy)
    }

    private fun showPharmacyDetails(pharmacy: EmergencyPharmacy) {
        TransitionManager.beginDelayedTransition(loading_layout)
        // The my-position button is hidden while the details are shown; on tablets a map click
        // shows it again.
        uiShowMyPosition?.setVisible(false)
        emergency_pharmacy_details_container?.setVisible(true)
        val frag = PharmacyDetailsFragment.newInstance(pharmacy)
        // Replaces any details fragment already in the container and passes addToBackStack =
        // false.
        FragmentReplacer(childFragmentManager, frag, R.id.emergency_pharmacy_details_container,
                addToBackStack = false).show(SlideUpAnimator.INSTANCE)
    }

    private fun setupMap(map: GoogleMap) {
        // Masking uiMode with UI_MODE_NIGHT_MASK isolates the night bits. Only UI_MODE_NIGHT_YES
        // loads the night style; any other value keeps the default style.
        val isNightMode = (context!!.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        if (isNightMode) {
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(context!!, R.raw.map_night_mode_style))
        }
        setupMyPositionButton()
        setupClusterManager(map)
        map.uiSettings.isMapToolbarEnabled = false
        // Starts with the panel hidden, so details appear only after showPharmacyDetails runs.
        hideDetailsPanel()
        // On tablets a map click also brings back the my-position button and closes the details
        // panel, while on phones it only hides the keyboard. Both then notify the view model.
        map.setOnMapClickListener {
            if (deviceType.isTablet()) {
                uiShowMyPosition?.setVisible(true)
                ViewUtils.hideKeyboard(this)
                hideDetailsPanel()
            } else ViewUtils.hideKeyboard(this)
            viewModel?.onMapClicked()
        }
    }

    private fun setupMyPositionButton() {
        uiShowMyPosition?.setOnClickListener { viewModel?.showMyPosition(true) }
        val myPositionButton = uiShowMyPosition
        // Visible only when no pharmacy argument was given.
        myPositionButton?.setVisible(isNoPharmacySelected())
    }

    private fun setupClusterManager(map: GoogleMap) {
        // Handlers must be registered on the builder before build(map) creates the manager. Only
        // PharmacyClusterItem clicks are forwarded.
        clusterManagerBuilder.onItemClick { pharmacyItem ->
            if (pharmacyItem is PharmacyClusterItem) {
                viewModel?.selectPharmacy(pharmacyItem.pharmacy)
            }
        }
        // Returns false when there is no view model, leaving the click unconsumed.
        clusterManagerBuilder.onClusterClick { cluster -> viewModel?.onClusterClicked(cluster.items) ?: false }
        clusterManager = clusterManagerBuilder.build(map)
        // Routes marker clicks to the cluster manager so its item and cluster handlers fire.
        map.setOnMarkerClickListener(clusterManager)
    }

    /**
     * The cast throws if the container holds no SupportMapFragment.
     */
    private fun getMapFragment() =
            childFragmentManager.findFragmentById(R.id.map_fragment_container) as SupportMapFragment

    /**
     * With two pharmacies, the camera fits both points using the small padding. With one, the
     * bounds collapse to that point, so its center is the pharmacy itself and the camera zooms to
     * 15.4 there.
     */
    private fun buildCameraUpdate(pharmacies: List<EmergencyPharmacy>): CameraUpdate {
        val bounds = buildBounds(pharmacies)
        return if (pharmacies.size > 1) {
            CameraUpdateFactory.newLatLngBounds(bounds, getMapPaddingSmall())
        } else {
            CameraUpdateFactory.newLatLngZoom(bounds.center, 15.4f)
        }
    }

    /**
     * LatLngBounds.Builder.build throws when no point was included; showPharmacies only calls this
     * for non-empty lists.
     */
    private fun buildBounds(pharmacies: List<EmergencyPharmacy>): LatLngBounds {
        val boundsBuilder = LatLngBounds.Builder()
        pharmacies.mapTo(ArrayList(pharmacies.size)) { vendor ->
            LatLng(vendor.location.geoLocation?.latitude ?: 0.0, vendor.location.geoLocation?.longitude ?: 0.0) }
                .forEach { boundsBuilder.include(it) }

        return boundsBuilder.build()
    }

    private fun getMapPadding() = resources.getDimensionPixelSize(R.dimen.emergency_map_bounds_padding)

    /**
     * Used when fitting loaded pharmacies, whereas getMapPadding is used for bounds coming from
     * the view model.
     */
    private fun getMapPaddingSmall() = resources.getDimensionPixelSize(R.dimen.emergency_map_bounds_padding_small)

    private fun isNoPharmacySelected() = pharmacyArg == null

}
