/*
 * Loads the services of the pharmacy set up in PharmacyManager and exposes the result as a view
 * state. loadServices() cancels any earlier request, posts Loading on subscription, then Content
 * with the items, or Empty when the list is empty or the request fails. The single disposable is
 * cancelled when the view model is cleared.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.pharmacyservices

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.business.PharmacyManager
import norlator.mobile.wub.de.apothekeelixier.ui.pharmacyservices.model.ServiceItem
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import javax.inject.Inject

/** The service catalogue of the chosen pharmacy. */
class PharmacyServicesViewModel @Inject constructor(
    private val service: PharmacyServicesService,
    private val pharmacyManager: PharmacyManager
) : ViewModel() {

    sealed class ViewState {
        object Loading : ViewState()
        class Content(val items: List<ServiceItem>) : ViewState()
        /** No services, or they could not be loaded: the empty view offers a reload. */
        object Empty : ViewState()
    }

    private val state = MutableLiveData<ViewState>()
    /**
     * Starts already disposed, so the first loadServices() can dispose it without a null check.
     */
    private var disposable: Disposable = Disposables.disposed()

    val viewState: LiveData<ViewState> get() = state

    fun loadServices() {
        disposable.dispose()
        disposable = service.getServices(pharmacyManager.pharmacySetup.customerNumber)
            .applySchedulers()
            .doOnSubscribe { state.value = ViewState.Loading }
            .subscribe({ items ->
                state.value = if (items.isEmpty()) ViewState.Empty else ViewState.Content(items)
            }, { error ->
                AppLog.e(null, "Could not load the pharmacy services", error)
                state.value = ViewState.Empty
            })
    }

    override fun onCleared() {
        disposable.dispose()
    }
}
