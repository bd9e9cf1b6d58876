/*
 * Feeds the offers screen through LiveData: loadOffers wraps each server offer in a SpecialOffer,
 * addToCart builds an order and saves it in the open cart, and loadCartCount refreshes the order
 * count, run by initialize and again after each successful reservation. The terms flag lives in
 * private shared preferences and is read only by initialize. Every RxJava subscription goes into
 * one CompositeDisposable, which is disposed when the view model is cleared.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.specialoffers

import android.app.Application
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.modules.drug.business.DrugManager
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.business.PharmacyManager
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.business.PreorderManager
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain.Order
import norlator.mobile.wub.de.apothekeelixier.modules.specialoffers.business.SpecialOffersService
import norlator.mobile.wub.de.apothekeelixier.modules.specialoffers.domain.Offer
import norlator.mobile.wub.de.apothekeelixier.ui.commons.LiveEvent
import norlator.mobile.wub.de.apothekeelixier.ui.specialoffers.viewmodel.SpecialOffer
import norlator.mobile.wub.de.apothekeelixier.ui.specialoffers.viewmodel.SpecialOfferCartUseCase
import javax.inject.Inject

/**
 * The pharmacy's special offers from the server, the number of orders in the open cart and whether the offer terms
 * were accepted. Reserving an offer puts it, with the drug of its PZN from the server, into the open cart.
 */
class SpecialOffersViewModel @Inject constructor(
    application: Application,
    private val specialOffersService: SpecialOffersService,
    private val pharmacyManager: PharmacyManager,
    private val drugManager: DrugManager,
    private val preorderManager: PreorderManager,
    private val cartUseCase: SpecialOfferCartUseCase
) : ViewModel() {

    /**
     * The terms flag is kept here so it survives app restarts.
     */
    private val preferences = application.getSharedPreferences("special_offers", Context.MODE_PRIVATE)
    private val offers = MutableLiveData<List<SpecialOffer>>()
    private val loading = MutableLiveData<Boolean>()
    private val loadError = LiveEvent<Throwable>()
    /**
     * Null means the cart could not be read, which is distinct from 0 for an open cart without
     * orders.
     */
    private val cartItemCount = MutableLiveData<Int?>()
    private val termsAccepted = MutableLiveData<Boolean?>()
    /**
     * The offer and amount travel with the error, so the screen knows which reservation failed.
     */
    private val addToCartError = LiveEvent<Triple<Offer, Int, Throwable>>()
    private val addToCartSuccess = LiveEvent<Order>()
    private val disposables = CompositeDisposable()

    fun offers(): LiveData<List<SpecialOffer>> = offers
    fun loading(): LiveData<Boolean> = loading
    fun loadError(): LiveData<Throwable> = loadError
    fun cartItemCount(): LiveData<Int?> = cartItemCount
    fun termsAccepted(): LiveData<Boolean?> = termsAccepted
    fun addToCartError(): LiveData<Triple<Offer, Int, Throwable>> = addToCartError
    fun addToCartSuccess(): LiveData<Order> = addToCartSuccess

    /**
     * Until this runs, termsAccepted holds null. A preference that was never written counts as not
     * accepted.
     */
    fun initialize() {
        termsAccepted.value = preferences.getBoolean(KEY_TERMS_ACCEPTED, false)
        loadCartCount()
    }

    fun loadOffers() {
        // Offers are requested by the customer number of the pharmacy setup, and each one starts
        // with amountSelected 1.
        disposables.add(specialOffersService.getOffers(pharmacyManager.pharmacySetup.customerNumber)
            .applySchedulers()
            .doOnSubscribe { loading.value = true }
            .doFinally { loading.value = false }
            .subscribe({ list -> offers.value = list.map { SpecialOffer(it) } }, { loadError.value = it }))
    }

    /**
     * Fetches the drug for offer.pzn and stores it as an Item. It then wraps both in an Order and
     * calls incrementAmount(amount) once. Next it reads the open cart: a cart with a null id, such
     * as the empty Cart() returned when none is open, is replaced by a newly created cart before
     * the order is saved. Any failing step ends in addToCartError.
     */
    fun addToCart(offer: Offer, amount: Int) {
        disposables.add(drugManager.getDrug(offer.pzn)
            .flatMap { drug -> drugManager.updateItem(Item().apply { setDrug(drug) }) }
            .map { item -> Order(offer, item).apply { incrementAmount(amount) } }
            .flatMap { order ->
                cartUseCase.start()
                    .flatMap { cart -> if (cart.id != null) Single.just(cart) else preorderManager.createCart() }
                    .flatMap { cart -> preorderManager.createOrUpdateOrder(cart, order).toSingleDefault(order) }
            }
            .applySchedulers()
            .doOnSubscribe { loading.value = true }
            .doFinally { loading.value = false }
            .subscribe({
                // The count is reloaded only after the order is saved, so it includes the new
                // order.
                addToCartSuccess.value = it
                loadCartCount()
            }, { addToCartError.value = Triple(offer, amount, it) }))
    }

    /**
     * apply() writes to disk in the background, while the LiveData changes at once.
     */
    fun onTermsAccepted() {
        preferences.edit().putBoolean(KEY_TERMS_ACCEPTED, true).apply()
        termsAccepted.value = true
    }

    /**
     * An open cart with a null order list counts 0, and so does having no open cart at all.
     */
    private fun loadCartCount() {
        disposables.add(cartUseCase.start()
            .applySchedulers()
            .subscribe({ cartItemCount.value = it.orderList.orEmpty().size }, { cartItemCount.value = null }))
    }

    /**
     * Cancels pending loads and reservations, so their callbacks no longer write to LiveData.
     */
    override fun onCleared() = disposables.dispose()

    companion object {
        private const val KEY_TERMS_ACCEPTED = "terms_accepted"
    }
}
