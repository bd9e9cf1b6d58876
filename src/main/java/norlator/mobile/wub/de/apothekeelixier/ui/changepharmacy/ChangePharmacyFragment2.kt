/*
 * Shows pharmacies as clustered markers on a Google map and opens a pharmacy when its info window
 * is tapped. The map arrives asynchronously through a subject. Once it does, an activity-scoped
 * view model is obtained, cluster callbacks are wired to it, and its LiveData drive the markers,
 * the camera, the loading indicator and the my-location layer. Loading nearby pharmacies is gated
 * by checks for enabled location, granted permissions and network. Each failing check opens a
 * dialog whose disposable is kept in a field and disposed when the view is destroyed.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy

import android.Manifest
import android.annotation.SuppressLint
import android.content.res.Configuration
import android.os.Bundle
import android.view.View

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.transition.TransitionManager

import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.material.snackbar.Snackbar
import com.google.maps.android.clustering.ClusterManager

import norlator.mobile.wub.de.apothekeelixier.commons.LocationPermissionDialog
import norlator.mobile.wub.de.apothekeelixier.commons.LocationSettingsDialog
import norlator.mobile.wub.de.apothekeelixier.commons.RetryConnectionDialog
import norlator.mobile.wub.de.apothekeelixier.commons.addTo
import norlator.mobile.wub.de.apothekeelixier.commons.hideAnimated
import androidx.core.view.isVisible
import norlator.mobile.wub.de.apothekeelixier.domain.changepharmacy.model.ChangePharmacyEvent
import norlator.mobile.wub.de.apothekeelixier.domain.changepharmacy.model.LoadingItem
import norlator.mobile.wub.de.apothekeelixier.domain.changepharmacy.model.PharmacyItem
import norlator.mobile.wub.de.apothekeelixier.domain.changepharmacy.model.PharmacySearchEntry
import norlator.mobile.wub.de.apothekeelixier.modules.locationManager.LocationManager
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment
import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import norlator.mobile.wub.de.apothekeelixier.utils.NetworkUtils
import norlator.mobile.wub.de.apothekeelixier.utils.rx.ErrorConsumer

import androidx.core.content.ContextCompat
import android.content.pm.PackageManager

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.subjects.PublishSubject

import javax.inject.Inject

import kotlinx.android.synthetic.main.fragment_change_pharmacy_map.*

import mobile.wub.de.SertuernerApothekeEverswinkel.R

class ChangePharmacyFragment2 : BaseFragment(R.layout.fragment_change_pharmacy_map) {

  @Inject
  lateinit var navigation: ChangePharmacyScreenNavigation

  @Inject
  lateinit var locationManager: LocationManager

  @Inject
  lateinit var networkUtils: NetworkUtils

  @Inject
  lateinit var clusterMangerBuilder: ClusterManagerBuilder

  @Inject
  lateinit var viewModelFactory: ViewModelProvider.Factory

  private val compositeDisposable = CompositeDisposable()

  private var snackbar: Snackbar? = null

  /**
   * A PublishSubject replays nothing, so only a map emitted after the subscription at the end of
   * onViewCreated reaches setupViewModel.
   */
  private val googleMapSubject = PublishSubject.create<GoogleMap>()

  private val googleMap: Observable<GoogleMap> = googleMapSubject

  private lateinit var clusterManager: ClusterManager<PharmacyItem>

  /**
   * Each of these three holds the subscription of the dialog shown most recently of its kind. Each
   * starts as an empty disposable so that dispose() can be called before any dialog has been
   * shown.
   */
  private var networkErrorDisposable: Disposable = Disposables.empty()

  private var locationSettingsDisposable: Disposable = Disposables.empty()

  private var permissionDisposable: Disposable = Disposables.empty()

  private lateinit var changePharmacyViewModel: ChangePharmacyViewModel

  companion object {
    fun create(): ChangePharmacyFragment2 = ChangePharmacyFragment2()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // The ready map is pushed into the subject rather than used directly, so the setup below runs
    // through the Rx subscription that onDestroyView disposes.
    mapFragment.getMapAsync { googleMapSubject.onNext(it) }

    fun showMapWhenLoaded(googleMap: GoogleMap, cameraUpdate: CameraUpdate) {
      if (!uiChangePharmacyLoading.isVisible) {
        updateMapCamera(googleMap, cameraUpdate)
      } else {
        // The loading overlay is still shown: hide it first, then move the camera
        uiChangePharmacyLoading.hideAnimated(
            {},
            {
              updateMapCamera(
                  googleMap,
                  cameraUpdate
              )
            }
        )
      }
    }

    fun setupClusterManager(googleMap: GoogleMap, viewModel: ChangePharmacyViewModel) {
      // Always returns false whatever happens. If a location-settings or permission dialog was
      // shown, the load is skipped and the dialog's own flow takes over.
      fun handleMyPositionClick(): Boolean {
        dismissSnackbar()
        if (checkLocationAndPermission()) return false
        loadPharmacies()

        return false
      }

      uiShowMyPosition.setOnClickListener { handleMyPositionClick() }

      context!!.resources.configuration.apply {
        // The night flag is masked out of uiMode. Only the explicit NIGHT_YES value switches to
        // the raw night style, so NIGHT_NO or NIGHT_UNDEFINED keep the default map.
        if (this.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) {
          // Customise the styling of the base map using a JSON object defined
          // in a raw resource file.
          googleMap.setMapStyle(
              MapStyleOptions.loadRawResourceStyle(
                  context!!,
                  R.raw.map_night_mode_style
              )
          )
        }
      }

      clusterMangerBuilder.onClusterClick(viewModel::onClusterClicked)
      // Every time the camera stops moving, nearby pharmacies are reloaded, but only when both
      // location permissions are held.
      clusterMangerBuilder.onCameraIdle {
        viewModel.onCameraIdle()
        if (hasLocationPermissions()) {
          viewModel.loadNearbyPharmacies()
        }
      }
      clusterMangerBuilder.onClusterItemClick(viewModel::onClusterItemClicked)
      clusterMangerBuilder.onInfoWindowClick {
        // Item types other than these two are ignored.
        when (it) {
          is PharmacySearchEntry -> navigation.displayPharmacy(it.pharmacy)
          is LoadingItem -> viewModel.loadMoreInfo(it.pharmacy.id)
        }
      }
      // The cluster manager is built only after all callbacks are registered on the builder. It
      // must exist before the observers in setupViewModel run, because they call clearItems and
      // cluster on this lateinit field.
      clusterManager = clusterMangerBuilder.build(googleMap)
    }

    @SuppressLint("MissingPermission")
    fun setupViewModel(googleMap: GoogleMap) {
      // Scoped to the activity, so the view model and its LiveData outlive this fragment's view
      // and are shared with other users in the same activity.
      changePharmacyViewModel = ViewModelProviders.of(requireActivity(), viewModelFactory)[
          ChangePharmacyViewModel::class.java
      ].apply {

        setupClusterManager(googleMap, this)

        clusterItems.observe(
            viewLifecycleOwner) { pharmacyItems ->
          clusterManager.clearItems()
          clusterManager.addItems(
              pharmacyItems
          )
          clusterManager.cluster()
        }
        myLocationEnabled.observe(
            viewLifecycleOwner) { shouldEnable ->
          googleMap.isMyLocationEnabled =
              shouldEnable && hasLocationPermissions()
        }
        showLoadingMoreInfo.observe(
            viewLifecycleOwner) { shouldShow ->
          TransitionManager.beginDelayedTransition(uiChangePharmacyRoot)
          uiLoadingMoreInfo.setVisible(shouldShow)
          AppLog.d(null, "showLoading $shouldShow")
        }

        cameraUpdate.observe(
            viewLifecycleOwner) {
          if (it != null) {
            showMapWhenLoaded(googleMap, it)
          }
        }

        events.observe(
            viewLifecycleOwner) {
          // The Boolean result is ignored; the check is run only for the dialogs it may show.
          // Other event types do nothing here.
          when (it) {
            is ChangePharmacyEvent.Loaded -> checkLocationAndNetwork()
          }
        }

        userLocation.observe(
            viewLifecycleOwner) {
          if (it != null) {
            clusterManager.cluster()
          }
        }

        // Called last so that every observer is already attached when the view model starts
        // producing values.
        initialize()
      }
    }

    googleMap.subscribe(
        {
          setupViewModel(it)
        },
        ErrorConsumer(
            "Cold not load google map"
        )
    ).addTo(compositeDisposable)
  }

  override fun onDestroyView() {
    // Disposes the map subscription. Clearing keeps the composite usable when the view is
    // created again.
    compositeDisposable.clear()
    // A throwaway composite is built from the three dialog disposables and cleared, which disposes
    // them. The fields keep the disposed references, and the next show call replaces them.
    createDisposables().clear()
    super.onDestroyView()
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    if (hasLocationPermissions()) {
      loadPharmacies()
    } else {
      // Re-runs the checks, which open the location-settings or permission dialog again.
      ensureLocationAndLoad()
    }
  }

  override fun getAppNavigation() = AppNavigation.SETTINGS_RESELECT_APO
  /**
   * Returns true when a dialog was shown and the caller should stop. Location is checked before
   * permission, so at most one dialog appears per call.
   */
  private fun checkLocationAndPermission(): Boolean {
    if (!locationManager.isLocationEnabled) {
      showLocationSettingsDialog()
      return true
    }
    return if (hasLocationPermissions()) {
      false
    } else {
      showPermissionDialog()
      true
    }
  }

  private fun hasLocationPermissions(): Boolean {
    // Both fine and coarse location must be granted. Either one missing counts as no permission.
    return ContextCompat.checkSelfPermission(requireActivity(),
        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(requireActivity(),
        Manifest.permission.ACCESS_COARSE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED
  }

  private val mapFragment: SupportMapFragment
    get() = childFragmentManager.findFragmentById(
        R.id.uiChangePharmacyOverViewMap
    ) as SupportMapFragment

  private fun loadPharmacies() {
    changePharmacyViewModel.loadNearbyPharmacies()
  }

  private fun updateMapCamera(map: GoogleMap, cameraUpdate: CameraUpdate) {
    // Cancelling the running animation first lets the new update start from wherever the camera
    // currently is.
    map.stopAnimation()
    map.animateCamera(cameraUpdate)
  }

  private fun checkLocationAndNetwork(): Boolean {
    // The checks are chained with a short-circuiting or, so only the first failing one shows its
    // dialog, in the order location, permission, network. For example, with location on,
    // permission granted and no network, only the retry dialog appears and the method returns
    // true.
    return if (locationManager.isLocationEnabled) {
      false
    } else {
      showLocationSettingsDialog()
      true
    } || if (hasLocationPermissions()) {
      false
    } else {
      showPermissionDialog()
      true
    } || if (!networkUtils.isNetworkAvailable()) {
      showNetworkErrorDialog()
      true
    } else {
      false
    }
  }

  private fun ensureLocationAndLoad() {
    if (checkLocationAndNetwork()) {
      return
    }

    loadPharmacies()
  }

  private fun dismissSnackbar() {
    snackbar?.dismiss()
  }

  private fun showLocationSettingsDialog() {
    // The previous dialog's subscription is disposed before it is replaced, so only the newest
    // dialog of each kind is tracked.
    locationSettingsDisposable.dispose()
    locationSettingsDisposable = LocationSettingsDialog(
        requireActivity()
    ).showLocationSettings()
  }

  private fun showPermissionDialog() {
    permissionDisposable.dispose()
    permissionDisposable = LocationPermissionDialog(
        requireActivity()
    ).showPermissionRationale()
  }

  private fun showNetworkErrorDialog() {
    networkErrorDisposable.dispose()
    // The retry action reloads nearby pharmacies without repeating the location and permission
    // checks.
    networkErrorDisposable = RetryConnectionDialog(requireActivity(), {
      changePharmacyViewModel.loadNearbyPharmacies()
    }).showConnectionRetry()
  }

  /**
   * A new composite on each call; it is not stored, so disposing it affects only the three fields'
   * current values.
   */
  private fun createDisposables() = CompositeDisposable().apply {
    addAll(permissionDisposable, locationSettingsDisposable, networkErrorDisposable)
  }
}
