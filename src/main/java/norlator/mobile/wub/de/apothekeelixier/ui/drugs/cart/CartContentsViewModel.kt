/*
 * Wraps the preorder manager's cart operations in LiveData for one cart screen. loadCart only
 * stores the id and refreshes the terms flag, and nothing is read until reload is called. Every
 * successful add or change calls reload, which rebuilds all outputs through show. The add and
 * change methods use the cart id passed to them, not the stored one. All subscriptions share one
 * CompositeDisposable, which is disposed in onCleared.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.cart

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.business.OutOfDistributionException
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.business.PreorderBusinessException
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.business.PreorderManager
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.business.PreorderTermsStore
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain.AddToCartError
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain.Cart
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain.Order
import norlator.mobile.wub.de.apothekeelixier.ui.commons.LiveEvent
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.cart.usecase.OrderSaveCompletable
import norlator.mobile.wub.de.apothekeelixier.utils.rx.ErrorConsumer
import javax.inject.Inject
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * The contents of one cart: its orders under a header, whether it can still be changed (an open
 * cart), adding items (narcotics and drugs out of distribution are refused), amounts, "aut idem",
 * removing, and renewing a sent cart as a new one.
 */
class CartContentsViewModel @Inject constructor(
    private val preorderManager: PreorderManager,
    private val orderSave: OrderSaveCompletable,
    private val termsStore: PreorderTermsStore
) : ViewModel() {

    val cartContents = MutableLiveData<List<CartItem>>()
    val reservationActive = MutableLiveData<Boolean>()
    val loading = MutableLiveData<Boolean>()
    val cartCreatedId = LiveEvent<Long>()
    /**
     * Read at construction and again in loadCart, so a change in the store since then is picked
     * up.
     */
    val termsAccepted = MutableLiveData<Boolean>().apply { value = termsStore.isAccepted() }
    val addToCartError = LiveEvent<AddToCartError>()
    val addButtonVisible = MutableLiveData<Boolean>()

    private val disposables = CompositeDisposable()
    /**
     * Null until loadCart is called; reload returns early while it is null.
     */
    private var cartId: Long? = null

    fun loadCart(cartId: Long) {
        this.cartId = cartId
        termsAccepted.value = termsStore.isAccepted()
    }

    /** Reads the cart given to [loadCart] again. */
    fun reload() {
        val id = cartId ?: return
        // doFinally clears loading after both success and error, so loading never stays true once
        // the read has ended.
        loading.value = true
        disposables.add(preorderManager.cartById(id)
            .applySchedulers()
            .doFinally { loading.value = false }
            .subscribe({ show(it) }, ErrorConsumer("Could not load cart $id")))
    }

    /** Each item becomes one order; the first refused item stops the rest and is reported. */
    fun addItems(cartId: Long, items: List<Item>) {
        loading.value = true
        // concatMapCompletable saves one item at a time in list order, and the first error ends
        // the stream. Example: with items A, B and C where B is refused, A is saved, B is reported
        // and C is never tried.
        disposables.add(Observable.fromIterable(items)
            .concatMapCompletable { item ->
                orderSave.withOrder(Order(item).apply { incrementAmount(1) }).unscheduledStream(cartId)
            }
            .applySchedulers()
            .doFinally { loading.value = false }
            .subscribe({ reload() }, ErrorConsumer("Could not add items to cart $cartId") { error ->
                addToCartError.value = when (error) {
                    is PreorderBusinessException ->
                        if (error.order.orderItem?.isBlockedFromOrder == true) AddToCartError.BlockedFromOrder
                        else AddToCartError.NarcoticItem
                    is OutOfDistributionException -> AddToCartError.OutOfDistribution
                    else -> AddToCartError.Generic(error)
                }
                // Reloading after a failure shows the orders that were saved before the refused
                // item.
                reload()
            }))
    }

    /**
     * These three go through change, which reloads only on success; on error only the
     * ErrorConsumer runs and the list stays as it is shown.
     */
    fun removeItem(cartId: Long, orderId: Long) =
        change(preorderManager.removeOrder(cartId, orderId), "Could not remove order $orderId")

    fun updateQuantity(cartId: Long, orderId: Long, quantity: Int) =
        change(preorderManager.updateOrder(cartId, orderId) { it.amount = quantity }, "Could not change order $orderId")

    fun setItemChecked(cartId: Long, orderId: Long, checked: Boolean) =
        change(preorderManager.updateOrder(cartId, orderId) { it.allowSubstitute = checked }, "Could not change order $orderId")

    /** A sent cart is renewed as a new open cart with the same orders, which is then opened. */
    fun loadPreviousCart(cartId: Long) {
        // Only cartCreatedId carries the copy's id. The stored cartId is unchanged, so reload
        // keeps reading the old cart until loadCart gets the new id.
        disposables.add(preorderManager.copyCart(cartId)
            .applySchedulers()
            .subscribe({ cartCreatedId.value = it.id }, ErrorConsumer("Could not renew cart $cartId")))
    }

    fun onTermsAccepted() {
        // The store is written first, so a later loadCart, which reads it, keeps the flag true.
        termsStore.accept()
        termsAccepted.value = true
    }

    private fun change(completable: Completable, message: String) {
        disposables.add(completable
            .applySchedulers()
            .subscribe({ reload() }, ErrorConsumer(message)))
    }

    private fun show(cart: Cart) {
        // A null isOpen counts as closed, so such a cart is read-only.
        val active = cart.isOpen == true
        val orders = cart.orderList.orEmpty().map { CartItem.Order(it) }
        reservationActive.value = active
        // Example: an open cart with two orders gives the header plus two rows and
        // addButtonVisible false. An open empty cart gives an empty list and true. A closed cart
        // gives false either way.
        cartContents.value =
            if (orders.isEmpty()) emptyList()
            else listOf(CartItem.Header(R.string.preorder_medicament_list_header)) + orders
        // after the contents: the screen shows the bottom bar while either of its buttons is shown
        addButtonVisible.value = active && orders.isEmpty()
    }

    override fun onCleared() {
        disposables.dispose()
        super.onCleared()
    }
}
