package norlator.mobile.wub.de.apothekeelixier.ui.drugs.cartlist

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.business.PreorderManager
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.business.PreorderTermsStore
import norlator.mobile.wub.de.apothekeelixier.ui.commons.LiveEvent
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.cartlist.usecase.CartListLoader
import norlator.mobile.wub.de.apothekeelixier.utils.rx.ErrorConsumer
import javax.inject.Inject

/**
 * The list of carts: current and past ones, creating a new cart (offered while no cart is open),
 * opening and deleting carts. The list is read while the screen is shown ([carts] active) and
 * after each change; [stopUpdates] ends a running read.
 */
class CartListViewModel @Inject constructor(
    private val cartListLoader: CartListLoader,
    private val preorderManager: PreorderManager,
    private val termsStore: PreorderTermsStore
) : ViewModel() {

    val carts: MutableLiveData<List<CartListItem>> = object : MutableLiveData<List<CartListItem>>() {
        override fun onActive() {
            super.onActive()
            load()
        }
    }

    /** The cart to open; -1 when none is left to show. */
    val openCartEvent = LiveEvent<Long>()
    val newCartButtonEnabled = MutableLiveData<Boolean>().apply { value = true }
    val newCartBottomButtonVisible = MutableLiveData<Boolean>()
    val scrollToTopEvent = LiveEvent<Unit>()
    val termsAccepted = MutableLiveData<Boolean>().apply { value = termsStore.isAccepted() }

    private val disposables = CompositeDisposable()
    private var loadDisposable: Disposable = Disposables.empty()

    fun createNewCart() {
        newCartButtonEnabled.value = false
        disposables.add(preorderManager.createCart()
            .applySchedulers()
            .doFinally { newCartButtonEnabled.value = true }
            .subscribe({ cart ->
                load()
                scrollToTopEvent.call()
                openCartEvent.value = cart.id
            }, ErrorConsumer("Could not create a cart")))
    }

    fun selectCart(cartId: Long) {
        openCartEvent.value = cartId
    }

    fun deleteCart(cartId: Long) {
        disposables.add(preorderManager.deleteCart(cartId)
            .applySchedulers()
            .subscribe({
                load()
                openCartEvent.value = -1L
            }, ErrorConsumer("Could not delete cart $cartId")))
    }

    fun stopUpdates() {
        loadDisposable.dispose()
    }

    /** Ends the creations and deletions still running, so their events do not fire when the screen returns. */
    fun resetEvents() {
        disposables.clear()
        newCartButtonEnabled.value = true
    }

    fun acceptTerms() {
        termsStore.accept()
        termsAccepted.value = true
    }

    private fun load() {
        loadDisposable.dispose()
        loadDisposable = cartListLoader.start()
            .subscribe({ items ->
                carts.value = items
                newCartBottomButtonVisible.value = items.none { it is CartListItem.CartItem && it.cart.isOpen == true }
            }, ErrorConsumer("Could not load the carts"))
    }

    override fun onCleared() {
        loadDisposable.dispose()
        disposables.dispose()
        super.onCleared()
    }
}
