/*
 * Backs the pharmacy detail dialog. init reads the PharmacySearch from the arguments, fills what
 * it already has (pharmacy, selectability, map intent), then fetches the phone number from the
 * server. select records the pharmacy and sends a navigation event, or a failure event. The screen
 * observes the read-only LiveData exposed below, while the private fields they wrap are written
 * only here.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.appdialogs

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.domain.selection.SelectState
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.business.PharmacyManager
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.business.PharmacyService
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacySearch
import norlator.mobile.wub.de.apothekeelixier.ui.commons.LiveEvent
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import retrofit2.HttpException
import javax.inject.Inject

/** The details of one found pharmacy: its contact data from the server, and choosing it as the user's pharmacy. */
class PharmacyDetailsViewModel @Inject constructor(
    private val pharmacyService: PharmacyService,
    private val pharmacyManager: PharmacyManager
) : ViewModel() {

    /** After a choice: back to the search when it was the pharmacy chosen already, else a restart. */
    enum class Navigation { GO_BACK, RESTART }

    private val shownPharmacy = MutableLiveData<PharmacySearch>()
    private val phoneCall = MutableLiveData<Pair<String, Intent>>()
    private val directionsIntent = MutableLiveData<Intent>()
    private val state = MutableLiveData<SelectState>()
    private val detailsError = LiveEvent<Throwable>()
    private val selectFailure = LiveEvent<Throwable>()
    private val navigate = LiveEvent<Navigation>()
    private val upgrade = LiveEvent<Unit>()
    /**
     * Starts disposed so init and onCleared can always call dispose without a null check.
     */
    private var detailsDisposable: Disposable = Disposables.disposed()

    val pharmacy: LiveData<PharmacySearch> get() = shownPharmacy
    val phone: LiveData<Pair<String, Intent>> get() = phoneCall
    val directions: LiveData<Intent> get() = directionsIntent
    val selectState: LiveData<SelectState> get() = state
    val cooperationError: LiveData<Throwable> get() = detailsError
    val selectError: LiveData<Throwable> get() = selectFailure
    val navigation: LiveData<Navigation> get() = navigate
    val upgradeRequired: LiveData<Unit> get() = upgrade

    fun init(arguments: Bundle) {
        // Without the argument every LiveData stays unset and no request is made.
        val search = arguments.getParcelable<PharmacySearch>(ARG_PHARMACY) ?: return
        shownPharmacy.value = search
        // Only a pharmacy with an app subscription can be chosen.
        state.value = if (search.hasAppSubscription) SelectState.Selectable(search.id) else SelectState.Unavailable
        // The query is encoded as a whole, so spaces or symbols in the name cannot break the geo
        // URI; the 0,0 centre is replaced by the searched point.
        directionsIntent.value = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("geo:0,0?q=" + Uri.encode("${search.latitude},${search.longitude}(${search.name})"))
        )
        // Cancels an earlier request, so a repeated init cannot let an older response overwrite
        // the phone number.
        detailsDisposable.dispose()
        detailsDisposable = pharmacyService.getPharmacyDetails(search.id)
            .applySchedulers()
            .subscribe({ details ->
                phoneCall.value = details.phone to Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + details.phone))
            }, { error ->
                AppLog.e(null, "Could not load the details of ${search.id}", error)
                // A 426 reply raises upgradeRequired instead of the generic details error.
                if (isUpgradeRequired(error)) upgrade.value = Unit else detailsError.value = error
            })
    }

    /** Keeps the pharmacy as the user's. */
    fun select(pharmacyId: String) {
        try {
            // Read before selectPharmacy so it reflects the previous choice; an uninitialised
            // setup counts as a change and leads to RESTART.
            val unchanged = pharmacyManager.pharmacySetup.let { it.isInitialized && it.customerNumber == pharmacyId }
            pharmacyManager.selectPharmacy(pharmacyId)
            navigate.value = if (unchanged) Navigation.GO_BACK else Navigation.RESTART
        } catch (e: RuntimeException) {
            // Only runtime exceptions become a selectError event; navigation is then not sent.
            selectFailure.value = e
        }
    }

    /**
     * Example: a Retrofit HttpException with code 426 gives true, a 500 or a network error gives
     * false.
     */
    private fun isUpgradeRequired(error: Throwable) = error is HttpException && error.code() == HTTP_UPGRADE_REQUIRED

    /**
     * Drops the pending details request so its callbacks never write to a cleared view model.
     */
    override fun onCleared() {
        detailsDisposable.dispose()
    }

    companion object {
        /**
         * Key under which the caller must put the PharmacySearch in the arguments passed to init.
         */
        const val ARG_PHARMACY = "PHARMACY_SEARCH_ARG"
        private const val HTTP_UPGRADE_REQUIRED = 426
    }
}
