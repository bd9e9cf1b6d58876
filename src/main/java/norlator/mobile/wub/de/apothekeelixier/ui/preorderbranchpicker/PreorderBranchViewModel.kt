/*
 * Fetches the branches for the current pharmacy's customer number and publishes them to the
 * picker, together with a loading flag. Picking a branch saves it for the given cart through the
 * preorder manager. Both flows end in the one-shot close event: the load only when it fails, the
 * selection only when it succeeds. All subscriptions share one composite, which is disposed when
 * the view model is cleared.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.preorderbranchpicker

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.disposables.CompositeDisposable
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.domain.usecases.CurrentPharmacyUseCase
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PreorderBranches
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.business.PreorderManager
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.endpoints.PreorderService
import norlator.mobile.wub.de.apothekeelixier.ui.commons.LiveEvent
import norlator.mobile.wub.de.apothekeelixier.utils.rx.ErrorConsumer
import javax.inject.Inject

/** The branch picker: the pharmacy's branches from the server; picking one stores it with the cart and closes. */
class PreorderBranchViewModel @Inject constructor(
    private val currentPharmacyUseCase: CurrentPharmacyUseCase,
    private val preorderService: PreorderService,
    private val preorderManager: PreorderManager
) : ViewModel() {

    private val branches = MutableLiveData<List<PreorderBranches.PreorderBranch>>()
    private val loading = MutableLiveData<Boolean>()
    private val closeEvent = LiveEvent<Unit>()
    private val disposables = CompositeDisposable()

    fun branches(): LiveData<List<PreorderBranches.PreorderBranch>> = branches

    fun loading(): LiveData<Boolean> = loading

    fun closeEvent(): LiveData<Unit> = closeEvent

    fun loadBranches() {
        // Set before subscribing and reset in doFinally, so the flag turns false after success,
        // after an error and after disposal alike.
        loading.value = true
        disposables.add(currentPharmacyUseCase.execute()
            .flatMap { preorderService.getBranches(it.customerNumber) }
            .applySchedulers()
            .doFinally { loading.value = false }
            .subscribe({ branches.value = it.branches }, ErrorConsumer("Could not load the preorder branches") {
                // A failed load closes the picker rather than leaving it open with nothing to
                // choose.
                closeEvent.call()
            }))
    }

    fun selectBranch(cartId: Long, branch: PreorderBranches.PreorderBranch) {
        // If saving fails, only the error consumer runs and the picker stays open so another
        // branch can be tried.
        disposables.add(preorderManager.setBranch(cartId, branch.id)
            .applySchedulers()
            .subscribe({ closeEvent.call() }, ErrorConsumer("Could not set the branch of cart $cartId")))
    }

    override fun onCleared() {
        disposables.dispose()
        super.onCleared()
    }
}
