/*
 * Holds the search state of the change-pharmacy list and map in LiveData. A text or nearby search
 * through PharmacyService replaces the items, which feed both the list (pharmacyItems) and the map
 * clusters (clusterItems), and sets camera bounds around them. Details are then loaded per
 * pharmacy as rows scroll into view or a marker asks for them, and are swapped into the items by
 * id. Outcomes reach the screen as one-shot events posted to both events and events(). Only one
 * search runs at a time, because starting another disposes the one before.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy

import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.clustering.Cluster
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import norlator.mobile.wub.de.apothekeelixier.commons.addTo
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.domain.changepharmacy.model.ChangePharmacyEvent
import norlator.mobile.wub.de.apothekeelixier.domain.changepharmacy.model.ChangePharmacyViewMode
import norlator.mobile.wub.de.apothekeelixier.domain.changepharmacy.model.LoadingItem
import norlator.mobile.wub.de.apothekeelixier.domain.changepharmacy.model.PharmacyDetailsItem
import norlator.mobile.wub.de.apothekeelixier.domain.changepharmacy.model.PharmacyItem
import norlator.mobile.wub.de.apothekeelixier.domain.changepharmacy.model.PharmacySearchEntry
import norlator.mobile.wub.de.apothekeelixier.domain.changepharmacy.model.PharmacySearchItem
import norlator.mobile.wub.de.apothekeelixier.modules.locationManager.LocationManager
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.business.PharmacyService
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacySearch
import norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy.camera.MapBoundsCamera
import norlator.mobile.wub.de.apothekeelixier.ui.commons.LiveEvent
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import retrofit2.HttpException
import javax.inject.Inject

/**
 * The pharmacy search of the change-pharmacy screen, shared by its list and map: searches by text or near the
 * user, loads the details of the pharmacies in view and tells which pharmacy to show.
 */
class ChangePharmacyViewModel @Inject constructor(
    private val pharmacyService: PharmacyService,
    private val locationManager: LocationManager,
    private val mapBoundsCamera: MapBoundsCamera
) : ViewModel() {

    /**
     * The current results in list order; setItems writes the same list here and to
     * collectionItems.
     */
    private val items = MutableLiveData<List<PharmacyItem>>()
    private val mode = MutableLiveData<ChangePharmacyViewMode>()
    /**
     * Set only when a marker whose details are already loaded is tapped.
     */
    private val selected = LiveEvent<PharmacySearch>()
    private val rootEvents = LiveEvent<ChangePharmacyEvent>()
    private val isLoading = MutableLiveData<Boolean>(false)
    /** Where the map should look; made into a camera update only for a shown map, as Maps needs one first. */
    private val cameraBounds = MutableLiveData<LatLngBounds?>()
    /**
     * The last known user position, updated even when no new search follows.
     */
    private val location = MutableLiveData<Location?>()
    private val loadingMoreInfo = MutableLiveData<Boolean>(false)

    private val disposables = CompositeDisposable()
    /**
     * Starts disposed, so the first load can dispose it without a null check.
     */
    private var searchDisposable: Disposable = Disposables.disposed()

    /** The last text searched; null after a search near the user. */
    private var lastQuery: String? = null
    /**
     * Position of the last nearby search. A new position closer than SAME_POSITION_METERS skips
     * the search.
     */
    private var lastNearbyLocation: Location? = null

    /** Pharmacies whose details were asked for already. */
    private val requestedDetails = mutableSetOf<String>()

    /** The list's and the map's events; the screen's own are [events]`()`. */
    val events = LiveEvent<ChangePharmacyEvent>()

    /**
     * The getter reads collectionItems at call time, so it may be declared below.
     */
    val pharmacyItems: LiveData<Collection<PharmacyItem>> get() = collectionItems
    private val collectionItems = MutableLiveData<Collection<PharmacyItem>>()

    val clusterItems: LiveData<List<PharmacyItem>> get() = items

    val loading: LiveData<Boolean> get() = isLoading

    val myLocationEnabled = MutableLiveData<Boolean>(false)

    val showLoadingMoreInfo: LiveData<Boolean> get() = loadingMoreInfo

    /**
     * Null bounds give a null update. The update is computed only while something observes it.
     */
    val cameraUpdate: LiveData<CameraUpdate?> =
        Transformations.map(cameraBounds) { bounds -> bounds?.let { mapBoundsCamera.newCameraUpdate(it) } }

    val userLocation: LiveData<Location?> get() = location

    fun viewMode(): LiveData<ChangePharmacyViewMode> = mode

    fun selectedPharmacy(): LiveData<PharmacySearch> = selected

    fun events(): LiveData<ChangePharmacyEvent> = rootEvents

    fun loading(): LiveData<Boolean> = isLoading

    /** Starts in list mode; the map shows the user's position once it may. */
    fun initialize() {
        // Only the first call sets list mode; a later call keeps the mode the user chose.
        if (mode.value == null) {
            mode.value = ChangePharmacyViewMode.LIST
        }
        myLocationEnabled.value = true
        // Sends the bounds of the present results again, so a newly created map moves to them.
        items.value?.let { showOnMap(it) }
    }

    fun toggleViewMode() {
        // Any mode other than MAP, including none yet, switches to MAP.
        mode.value = if (mode.value == ChangePharmacyViewMode.MAP) ChangePharmacyViewMode.LIST else ChangePharmacyViewMode.MAP
    }

    fun search(query: String) {
        // Stored before loading, so reload repeats this text even if the search fails.
        lastQuery = query
        load(pharmacyService.searchByText(query), query)
    }

    /** Repeats the last search. */
    fun reload() {
        val query = lastQuery
        if (query != null) {
            search(query)
        } else {
            // Clearing the last position forces a new search even at the same place.
            lastNearbyLocation = null
            loadNearbyPharmacies()
        }
    }

    /** Searches around the user's last known position, once for each new position. */
    fun loadNearbyPharmacies() {
        // Without a known position nothing happens, and location keeps its old value.
        val position = locationManager.getLastKnownLocation() ?: return
        location.value = position
        val last = lastNearbyLocation
        // At 60 m from the last search nothing is reloaded; at 150 m a new search runs.
        if (last != null && last.distanceTo(position) < SAME_POSITION_METERS) {
            return
        }
        lastNearbyLocation = position
        lastQuery = null
        // The empty query is what an Error event carries for a failed nearby search.
        load(pharmacyService.searchByLocation(position.latitude, position.longitude, NEARBY_RADIUS_KM), "")
    }

    /** Loads the details of the pharmacies in the given rows of the list (row 0 is the header). */
    fun loadVisibleRange(first: Int, last: Int) {
        val current = items.value ?: return
        // Rows 0..3 map to indexes -1..2; index -1 (the header) drops out, leaving the first three
        // results. Only PharmacySearchEntry items are loaded, and showProgress is false, so no
        // loading marker appears.
        if (first < 0 || last < first) return
        (first..last)
            .mapNotNull { current.getOrNull(it - 1) }
            .filterIsInstance<PharmacySearchEntry>()
            .forEach { loadDetails(it.pharmacy, showProgress = false) }
    }

    /** Loads the details of one pharmacy on the map; its marker waits meanwhile. */
    fun loadMoreInfo(id: String) {
        // An id not among the PharmacySearchItem results does nothing.
        val pharmacy = items.value
            ?.filterIsInstance<PharmacySearchItem>()
            ?.firstOrNull { it.pharmacy.id == id }
            ?.pharmacy ?: return
        // Forgets an earlier request, so this marker fetches again even if a row already asked.
        requestedDetails.remove(id)
        loadDetails(pharmacy, showProgress = true)
    }

    fun onCameraIdle() {
        AppLog.d(null, "Change pharmacy map idle")
    }

    /** Zooms in on the tapped cluster. */
    fun onClusterClicked(cluster: Cluster<PharmacyItem>): Boolean {
        val bounds = LatLngBounds.Builder()
        cluster.items.forEach { bounds.include(it.position) }
        cameraBounds.value = bounds.build()
        // Returning true marks the click as handled.
        return true
    }

    /** A pharmacy with loaded details opens them; others show their info window. */
    fun onClusterItemClicked(item: PharmacyItem): Boolean {
        if (item is PharmacyDetailsItem) {
            selected.value = item.pharmacy
            return true
        }
        return false
    }

    private fun load(request: io.reactivex.Single<List<PharmacySearch>>, query: String) {
        // The old search is disposed so its result cannot replace a newer one. The detail requests
        // are cleared because the items are about to change.
        searchDisposable.dispose()
        requestedDetails.clear()
        // isLoading becomes true on subscribe and false after success, error or disposal.
        searchDisposable = request
            .applySchedulers()
            .doOnSubscribe { isLoading.value = true }
            .doFinally { isLoading.value = false }
            .subscribe({ pharmacies ->
                // The list shows its empty state on Loaded, so the results come after it.
                post(ChangePharmacyEvent.Loaded)
                // Each result starts as a plain entry without details.
                val found: List<PharmacyItem> = pharmacies.map { PharmacySearchEntry(it) }
                setItems(found)
                showOnMap(found)
            }, { error ->
                AppLog.e(null, "Could not search pharmacies", error)
                // An HTTP 426 asks for an app upgrade. Any other error carries the query so the
                // screen can offer it again.
                post(if (isUpgradeRequired(error)) ChangePharmacyEvent.UpgradeRequired else ChangePharmacyEvent.Error(query))
            })
            .addTo(disposables)
    }

    private fun loadDetails(pharmacy: PharmacySearch, showProgress: Boolean) {
        // add returns false for an id already requested, so duplicates stop here.
        if (!requestedDetails.add(pharmacy.id)) return
        // Only a marker tap swaps in a loading item.
        if (showProgress) replaceItem(pharmacy.id) { LoadingItem(pharmacy) }
        pharmacyService.getPharmacyDetails(pharmacy.id)
            .applySchedulers()
            .doOnSubscribe { if (showProgress) loadingMoreInfo.value = true }
            .doFinally { if (showProgress) loadingMoreInfo.value = false }
            .subscribe({ details ->
                replaceItem(pharmacy.id) { PharmacyDetailsItem(pharmacy, details) }
            }, { error ->
                AppLog.e(null, "Could not load the details of ${pharmacy.id}", error)
                // The id is forgotten so a later scroll or marker tap retries. The item reverts to
                // a plain entry, and a Retry event is posted.
                requestedDetails.remove(pharmacy.id)
                replaceItem(pharmacy.id) { PharmacySearchEntry(pharmacy) }
                post(if (isUpgradeRequired(error)) ChangePharmacyEvent.UpgradeRequired else ChangePharmacyEvent.Retry)
            })
            .addTo(disposables)
    }

    private fun replaceItem(id: String, replacement: () -> PharmacyItem) {
        val current = items.value ?: return
        // Only a PharmacySearchItem with that id is swapped. With no current list nothing changes.
        setItems(current.map { if (it is PharmacySearchItem && it.pharmacy.id == id) replacement() else it })
    }

    private fun setItems(newItems: List<PharmacyItem>) {
        items.value = newItems
        collectionItems.value = newItems
    }

    private fun showOnMap(found: List<PharmacyItem>) {
        // LatLngBounds.Builder.build throws without any point, so empty results leave the camera
        // where it is.
        if (found.isEmpty()) return
        val bounds = LatLngBounds.Builder()
        found.forEach { bounds.include(it.position) }
        cameraBounds.value = bounds.build()
    }

    private fun post(event: ChangePharmacyEvent) {
        // Both LiveEvents are set, so the list/map observers and the screen observers each receive
        // the event once.
        events.value = event
        rootEvents.value = event
    }

    /**
     * HTTP 426 is Upgrade Required.
     */
    private fun isUpgradeRequired(error: Throwable) = error is HttpException && error.code() == HTTP_UPGRADE_REQUIRED

    override fun onCleared() {
        // Disposes the running search and every detail load when the ViewModel is cleared.
        searchDisposable.dispose()
        disposables.dispose()
    }

    companion object {
        private const val NEARBY_RADIUS_KM = 10.0
        private const val SAME_POSITION_METERS = 100f
        private const val HTTP_UPGRADE_REQUIRED = 426
    }
}
