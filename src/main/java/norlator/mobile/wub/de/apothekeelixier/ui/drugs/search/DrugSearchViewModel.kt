/*
 * Backs the drug search screens by turning typed queries into delayed searches, loading drug
 * details by PZN, loading the current pharmacy's app config and building the list of offered
 * search methods. It also forwards screen lifecycle events to the tracking manager under a
 * per-screen label. Results reach the UI only through LiveData and LiveEvent fields. Each
 * asynchronous operation owns one Disposable field, and starting a new one disposes the previous
 * one, so an older request cannot deliver its result afterwards. onCleared disposes all four.
 * onQueryChanged schedules executeSearch, which toggles loadingLiveData around the request.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.search

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import norlator.mobile.wub.de.apothekeelixier.analytics.tracking.drugsearch.DrugSearchTrackingManager
import norlator.mobile.wub.de.apothekeelixier.commons.LoadingStartAction
import norlator.mobile.wub.de.apothekeelixier.commons.LoadingStopAction
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.domain.usecases.CurrentPharmacyUseCase
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Drug
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyAppConfig
import norlator.mobile.wub.de.apothekeelixier.ui.commons.LiveEvent
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.search.usecases.RequestDrugDetailsUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.search.usecases.SearchDrugByQueryUseCase
import norlator.mobile.wub.de.apothekeelixier.utils.rx.ErrorConsumer
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import java.util.concurrent.TimeUnit
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class DrugSearchViewModel(
    private val requestDrugDetailsUseCase: RequestDrugDetailsUseCase,
    private val searchDrugByQueryUseCase: SearchDrugByQueryUseCase,
    private val getCurrentPharmacyUseCase: CurrentPharmacyUseCase,
    private val drugSearchTrackingManager: DrugSearchTrackingManager,
) : ViewModel() {

    val pharmacyConfigLiveData = LiveEvent<PharmacyAppConfig>()
    val selectedPzn = LiveEvent<String>()
    val drugDetailsLiveData = LiveEvent<Pair<String, Item>>()
    val drugDetailsErrorLiveData = LiveEvent<Pair<String, Throwable>>()
    val selectedDrugLiveData = LiveEvent<Drug>()
    /**
     * Starts as an empty list, so observers see no search methods until updateSearchMethods posts
     * a list.
     */
    val searchMethodsLiveData = MutableLiveData<List<SearchMethod>>().apply { value = ArrayList() }
    val searchResultsLiveData = MutableLiveData<List<Drug>>()
    val loadingLiveData = MutableLiveData<Boolean>().apply { value = false }

    /**
     * Each Disposable starts as an empty placeholder, so dispose() can be called before the first
     * request without null checks.
     */
    private var detailsDisposable: Disposable = Disposables.empty()
    private var searchDisposable: Disposable = Disposables.empty()
    private var delayedSearchDisposable: Disposable = Disposables.empty()
    private var pharmacyDisposable: Disposable = Disposables.empty()

    /**
     * Any screen not matched here yields an empty label, which is still passed to the tracker.
     */
    private fun getTrackingLabel(screen: SearchScreen): String = when (screen) {
        is SearchScreen.Preorder -> "Reservierung"
        is SearchScreen.Interaction -> "Wechselwirkungs-Check"
        is SearchScreen.Leaflet -> "Beipackzettel"
        is SearchScreen.Reminders -> "Erinnerungen"
        is SearchScreen.MyDrugs -> "Meine_Liste"
        else -> ""
    }

    /**
     * This and each following onScreen method forward to the tracker method of the same name with
     * the label for the given screen.
     */
    fun onScreenEnter(screen: SearchScreen) {
        drugSearchTrackingManager.onScreenEnter(getTrackingLabel(screen))
    }

    fun onScreenExit(screen: SearchScreen) {
        drugSearchTrackingManager.onScreenExit(getTrackingLabel(screen))
    }

    fun onScreenStart(screen: SearchScreen) {
        drugSearchTrackingManager.onScreenStart(getTrackingLabel(screen))
    }

    fun onScreenStop(screen: SearchScreen) {
        drugSearchTrackingManager.onScreenStop(getTrackingLabel(screen))
    }

    fun onScreenShow(screen: SearchScreen) {
        drugSearchTrackingManager.onScreenShow(getTrackingLabel(screen))
    }

    fun onScreenHide(screen: SearchScreen) {
        drugSearchTrackingManager.onScreenHide(getTrackingLabel(screen))
    }

    fun onScreenResume(screen: SearchScreen) {
        drugSearchTrackingManager.onScreenResume(getTrackingLabel(screen))
    }

    fun onScreenPause(screen: SearchScreen) {
        drugSearchTrackingManager.onScreenPause(getTrackingLabel(screen))
    }

    fun onScreenOpen(screen: SearchScreen) {
        drugSearchTrackingManager.onScreenOpen(getTrackingLabel(screen))
    }

    fun onScreenClose(screen: SearchScreen) {
        drugSearchTrackingManager.onScreenClose(getTrackingLabel(screen))
    }

    override fun onCleared() {
        super.onCleared()
        detailsDisposable.dispose()
        searchDisposable.dispose()
        delayedSearchDisposable.dispose()
        pharmacyDisposable.dispose()
    }

    /**
     * Once disposed, neither drugDetailsLiveData nor drugDetailsErrorLiveData fires for the
     * pending request, but selectedPzn keeps the PZN already set.
     */
    fun cancelDetailsRequest() {
        detailsDisposable.dispose()
    }

    fun onQueryChanged(query: String) {
        // Cancelling the pending delayed search restarts the waiting window on every change. For
        // example, typing "asp" and then "aspi" within 750 ms searches only for "aspi".
        delayedSearchDisposable.dispose()
        if (query.isNotEmpty()) {
            // The loading indicator turns on right away, before the delay elapses.
            loadingLiveData.value = true
            // Start the search only once the query has stayed unchanged for 750 ms
            delayedSearchDisposable = Observable.create<Any> { executeSearch(query) }
                .delaySubscription(750, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe()
        } else {
            // An empty query cancels any running search, clears the results and hides the loading
            // indicator.
            searchDisposable.dispose()
            searchResultsLiveData.value = ArrayList()
            loadingLiveData.value = false
        }
    }

    fun loadDrugDetails(pzn: String) {
        // The PZN is published before the request starts, so observers know which drug is selected
        // even if the request fails.
        selectedPzn.value = pzn
        // Disposing the previous request keeps a late response for an older PZN from overwriting
        // the current one. Both outcomes are paired with their PZN so observers can match them.
        detailsDisposable.dispose()
        detailsDisposable = requestDrugDetailsUseCase.start(pzn)
            .subscribe(
                {
                    drugDetailsLiveData.value = Pair(pzn, it)
                },
                {
                    drugDetailsErrorLiveData.value = Pair(pzn, it)
                }
            )
    }

    /**
     * The resulting order is always barcode, list, photo, freetext, whatever the argument order.
     * Barcode is included unless it is explicitly disabled.
     */
    fun updateSearchMethods(isPhotoEnabled: Boolean, isFreetextSearchEnabled: Boolean, isScanByListEnabled: Boolean, isScanByBarcodeEnabled: Boolean = true) {
        val methods = mutableListOf<SearchMethod>()
        if (isScanByBarcodeEnabled) {
            methods.add(SearchMethod.BARCODE)
        }
        if (isScanByListEnabled) {
            methods.add(SearchMethod.FROM_LIST)
        }
        if (isPhotoEnabled) {
            methods.add(SearchMethod.PHOTO)
        }
        if (isFreetextSearchEnabled) {
            methods.add(SearchMethod.FREETEXT)
        }
        // postValue allows calls from any thread. Observers receive the list later on the main
        // thread.
        searchMethodsLiveData.postValue(methods)
    }

    fun loadPharmacyConfig() {
        // A repeated call cancels the previous load, so only the latest one can emit a config.
        pharmacyDisposable.dispose()
        pharmacyDisposable = getCurrentPharmacyUseCase.execute()
            .applySchedulers()
            .subscribe({
                pharmacyConfigLiveData.value = it.appConfig
            }, {
                // On failure the error is only logged and pharmacyConfigLiveData does not emit.
                AppLog.e(this, "Problem with loading pharmacy", it)
            })
    }

    fun onDrugSelected(drug: Drug) {
        // With exactly one product family, details load directly for its PZN, and the !! throws if
        // that PZN is null. With zero or several families, the drug is emitted so the UI can offer
        // a choice.
        if (drug.details.productFams.size == 1) {
            loadDrugDetails(drug.details.productFams[0].pzn!!)
        } else {
            selectedDrugLiveData.value = drug
        }
    }

    fun executeSearch(query: String) {
        // Disposing the previous search keeps stale results from overwriting newer ones. The
        // loading flag is set at subscription and reset through doFinally, which also runs on
        // disposal.
        searchDisposable.dispose()
        searchDisposable = searchDrugByQueryUseCase
            .start(query)
            .doOnSubscribe(LoadingStartAction(loadingLiveData))
            .doFinally(LoadingStopAction(loadingLiveData))
            .subscribe({
                searchResultsLiveData.value = it
            }, ErrorConsumer("Could not search for query") {
                searchResultsLiveData.value = emptyList()
            })
    }

    /**
     * Pairs each search method with its icon, title and optional description resources. BARCODE
     * and FROM_LIST have no description.
     */
    enum class SearchMethod(
        val iconRes: Int,
        val titleRes: Int,
        val descriptionRes: Int? = null,
    ) {
        BARCODE(
            iconRes = R.drawable.ic_scaner,
            titleRes = R.string.barcode_scanner_title
        ),
        FROM_LIST(
            iconRes = R.drawable.ic_medicine,
            titleRes = R.string.search_action_list_title
        ),
        PHOTO(
            iconRes = R.drawable.ic_camera,
            titleRes = R.string.search_action_photo_title,
            descriptionRes = R.string.search_action_photo_desc
        ),
        FREETEXT(
            iconRes = R.drawable.ic_pen,
            titleRes = R.string.search_action_pen_title_drugs,
            descriptionRes = R.string.search_action_pen_desc
        )
    }
}
