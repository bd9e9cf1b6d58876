package norlator.mobile.wub.de.apothekeelixier.ui.emergency

import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.android.gms.maps.model.LatLngBounds
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.domain.changepharmacy.model.ChangePharmacyViewMode
import norlator.mobile.wub.de.apothekeelixier.domain.changepharmacy.model.PharmacyItem
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import norlator.mobile.wub.de.apothekeelixier.modules.locationManager.LocationManager
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.business.PharmacyNotFoundException
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.emergency.EmergencyPharmacy
import norlator.mobile.wub.de.apothekeelixier.ui.commons.LiveEvent
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import retrofit2.HttpException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import javax.inject.Inject

/**
 * The emergency pharmacy search of one screen, shared by its list and map: the duty pharmacies of a day near a
 * postal code, city or name, or near the user; the pharmacy picked on the map or in the list.
 */
class EmergencyPharmacyViewModel @Inject constructor(
    private val service: EmergencyPharmacyService,
    private val locationManager: LocationManager,
    private val deviceType: DeviceType
) : ViewModel() {

    private val params = MutableLiveData<SearchParams>(SearchParams(null, today()))
    private val mode = MutableLiveData<ChangePharmacyViewMode>(ChangePharmacyViewMode.LIST)
    private val searchState = MutableLiveData<EmergencyPharmacyState>()
    private val detailsRequest = LiveEvent<EmergencyPharmacy>()
    private val mapSelection = LiveEvent<EmergencyPharmacy>()
    private val bounds = LiveEvent<LatLngBounds>()

    /** A position to search around instead of the user's; dropped by a text search. */
    private var searchLocation: Location? = null
    private var dateChosen = false
    private var searchDisposable: Disposable = Disposables.disposed()

    /** The states the list and the map draw. */
    val state: LiveData<EmergencyState> = MediatorLiveData<EmergencyState>().apply {
        addSource(searchState) { if (it is EmergencyState) value = it }
    }

    /** The pharmacy picked on the map, shown there with its details. */
    val selectedPharmacy: LiveData<EmergencyPharmacy> get() = mapSelection

    /** Camera bounds the map moves to. */
    val mapBounds: LiveData<LatLngBounds> get() = bounds

    fun searchParameters(): LiveData<SearchParams> = params

    fun viewMode(): LiveData<ChangePharmacyViewMode> = mode

    fun state(): LiveData<EmergencyPharmacyState> = searchState

    /** The pharmacy picked in the list of a phone, opened on a screen of its own. */
    fun selectedPharmacy(): LiveData<EmergencyPharmacy> = detailsRequest

    /** The chosen day; null while the search is for today. */
    fun selectedDate(): Calendar? = if (dateChosen) params.value?.date else null

    fun isMapOptionVisible(): Boolean = mode.value != ChangePharmacyViewMode.MAP

    fun toggleViewMode() {
        mode.value = if (mode.value == ChangePharmacyViewMode.MAP) ChangePharmacyViewMode.LIST else ChangePharmacyViewMode.MAP
    }

    /** Searches with the current parameters. */
    fun loadPharmacies() {
        val current = params.value ?: SearchParams(null, today())
        val term = current.searchTerm
        val date = DATE_FORMAT.format(current.date.time)
        when {
            !term.isNullOrBlank() -> load(service.searchByText(term, date))
            searchLocation != null -> searchLocation?.let { load(service.searchByLocation(it.latitude, it.longitude, date)) }
            else -> loadNearUser(date)
        }
    }

    /** Changes what is given and searches; a term drops a position given before, a position drops the term. */
    fun search(term: String? = null, location: Location? = null, date: Calendar? = null) {
        val current = params.value ?: SearchParams(null, today())
        var searchTerm = current.searchTerm
        if (term != null) {
            searchTerm = term
            searchLocation = null
        }
        if (location != null) {
            searchLocation = location
            searchTerm = null
        }
        if (date != null) {
            dateChosen = true
        }
        params.value = SearchParams(searchTerm, date ?: current.date)
        loadPharmacies()
    }

    /** Shows one given pharmacy alone. */
    fun loadForPharmacy(pharmacy: EmergencyPharmacy) {
        searchDisposable.dispose()
        searchState.value = EmergencyPharmacyState.LoadedState(listOf(pharmacy))
    }

    /** A list row: phones open the pharmacy on a screen of its own, tablets show it on the map beside. */
    fun onPharmacyClicked(pharmacy: EmergencyPharmacy) {
        if (deviceType.isPhone()) detailsRequest.value = pharmacy else selectPharmacy(pharmacy)
    }

    fun selectPharmacy(pharmacy: EmergencyPharmacy) {
        mapSelection.value = pharmacy
    }

    fun onClusterClicked(items: Collection<PharmacyItem>): Boolean {
        if (items.isEmpty()) return false
        val builder = LatLngBounds.Builder()
        items.forEach { builder.include(it.position) }
        bounds.value = builder.build()
        return true
    }

    /** Searches near the user again, forgetting the term. */
    fun showMyPosition(show: Boolean) {
        if (!show) return
        searchLocation = null
        params.value = SearchParams(null, params.value?.date ?: today())
        loadPharmacies()
    }

    fun onMapReady() {
        AppLog.d(null, "Emergency map ready")
    }

    fun onMapClicked() {
        AppLog.d(null, "Emergency map clicked")
    }

    private fun loadNearUser(date: String) {
        when {
            !locationManager.hasLocationPermission() -> searchState.value = EmergencyPharmacyState.PermissionRequiredState
            !locationManager.isLocationEnabled -> searchState.value = EmergencyPharmacyState.LocationServicesDisabledState
            else -> {
                val position = locationManager.getLastKnownLocation()
                if (position == null) {
                    searchState.value = EmergencyPharmacyState.EmptyState
                } else {
                    load(service.searchByLocation(position.latitude, position.longitude, date))
                }
            }
        }
    }

    private fun load(request: Single<List<EmergencyPharmacy>>) {
        searchDisposable.dispose()
        searchDisposable = request
            .applySchedulers()
            .doOnSubscribe { searchState.value = EmergencyPharmacyState.LoadingState }
            .subscribe({ pharmacies ->
                searchState.value = EmergencyPharmacyState.LoadedState(pharmacies)
            }, { error ->
                AppLog.e(null, "Could not load emergency pharmacies", error)
                searchState.value = EmergencyPharmacyState.ErrorState(
                    if (error is HttpException && error.code() == HTTP_NOT_FOUND) {
                        PharmacyNotFoundException(error.message())
                    } else {
                        error
                    }
                )
            })
    }

    override fun onCleared() {
        searchDisposable.dispose()
    }

    companion object {
        private const val HTTP_NOT_FOUND = 404
        private val DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd", Locale.US)

        private fun today(): Calendar = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
    }
}
