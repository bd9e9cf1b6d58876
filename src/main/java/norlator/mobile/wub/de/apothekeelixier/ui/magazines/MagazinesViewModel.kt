/*
 * Drives the magazines page and the booking of a magazine by e-mail. load moves uiState from
 * LoadingState to LoadedState or ErrorState. book joins the user and the pharmacy into
 * MagazineBookingData, sends it through a LiveEvent and flags its progress in loading. Each action
 * disposes its own earlier subscription, so only its latest result is published, and onCleared
 * disposes both.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.magazines

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposables
import io.reactivex.functions.BiFunction
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.modules.magazines.business.MagazinesService
import norlator.mobile.wub.de.apothekeelixier.modules.magazines.domain.MagazineBookingData
import norlator.mobile.wub.de.apothekeelixier.modules.magazines.domain.MagazineTitles
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.business.PharmacyManager
import norlator.mobile.wub.de.apothekeelixier.modules.user.business.UserManager
import norlator.mobile.wub.de.apothekeelixier.ui.commons.LiveEvent
import norlator.mobile.wub.de.apothekeelixier.utils.rx.ErrorConsumer
import javax.inject.Inject

/** The pharmacy's magazine page and the e-mail booking of a magazine. */
class MagazinesViewModel @Inject constructor(
    private val application: Application,
    private val magazinesService: MagazinesService,
    private val pharmacyManager: PharmacyManager,
    private val userManager: UserManager
) : ViewModel() {

    /** What the page shows. */
    sealed class MagazinesUiState {
        object LoadingState : MagazinesUiState()
        data class LoadedState(val html: String) : MagazinesUiState()
        object ErrorState : MagazinesUiState()
    }

    private val uiStateData = MutableLiveData<MagazinesUiState>()
    private val loadingData = MutableLiveData<Boolean>()
    private val bookingEvent = LiveEvent<MagazineBookingData>()

    val uiState: LiveData<MagazinesUiState> get() = uiStateData
    val loading: LiveData<Boolean> get() = loadingData
    val bookingData: LiveData<MagazineBookingData> get() = bookingEvent

    private var loadSubscription = Disposables.disposed()
    private var bookingSubscription = Disposables.disposed()

    fun load() {
        loadSubscription.dispose()
        // Set before the request starts, so a reload shows loading over an earlier page or error.
        uiStateData.value = MagazinesUiState.LoadingState
        // The customer number is read from pharmacySetup on each call, not kept.
        loadSubscription = magazinesService.getMagazinesPage(pharmacyManager.pharmacySetup.customerNumber)
            .applySchedulers()
            .subscribe(
                { page -> uiStateData.value = MagazinesUiState.LoadedState(page.html) },
                ErrorConsumer("Could not load magazines") { uiStateData.value = MagazinesUiState.ErrorState }
            )
    }

    /** Prepares the e-mail ordering the magazine [magazineShort] (a MagazineTitles name); without a user name it is empty. */
    fun book(magazineShort: String) {
        // Disposing runs the earlier booking's doFinally, which sets loading to false. The next
        // line then sets it back to true, so loading stays true while the new booking runs.
        bookingSubscription.dispose()
        loadingData.value = true
        // zip needs both the user and the pharmacy's first emission. If either fails, the error is
        // only logged, no booking event is sent, and doFinally still clears loading. A missing
        // pharmacy e-mail becomes an empty string.
        bookingSubscription = Single.zip(
            userManager.getUser(),
            pharmacyManager.getPharmacy().firstOrError(),
            BiFunction { user: norlator.mobile.wub.de.apothekeelixier.modules.user.domain.User, pharmacy: norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyDetails ->
                MagazineBookingData(
                    username = user.name.orEmpty(),
                    pharmacyName = pharmacy.name,
                    magazineTitle = application.getString(MagazineTitles.get(magazineShort).titleResId),
                    pharmacyEmail = pharmacy.email.orEmpty()
                )
            }
        )
            .applySchedulers()
            .doFinally { loadingData.value = false }
            .subscribe({ bookingEvent.value = it }, ErrorConsumer("Could not prepare the magazine booking"))
    }

    override fun onCleared() {
        // Wrapping both subscriptions in one CompositeDisposable disposes them together.
        CompositeDisposable(loadSubscription, bookingSubscription).dispose()
        super.onCleared()
    }
}
