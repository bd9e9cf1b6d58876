/*
 * setCartId waits for both the calendar intent and the pharmacy with its cart, then combines them
 * into calendarEvent. A failure in either one, or a cart without orderDue (thrown by the !! inside
 * the zipper), is posted as DialogResult.Failed.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.calendar

import android.content.Intent
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import norlator.mobile.wub.de.apothekeelixier.domain.dialog.result.DialogResult
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyDetails
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain.Cart
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.makereservation.usecases.LoadOrderPharmacyAndCartUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.makereservation.usecases.ReservationCalendarIntent
import norlator.mobile.wub.de.apothekeelixier.utils.rx.ErrorConsumer
import java.util.Date

/**
 * The calendar event of a sent reservation: the intent that puts its pickup time into the calendar,
 * with the pharmacy's name and the pickup time; a cart that cannot give one fails the dialog.
 */
class CalendarViewModel(
    private val calendarIntent: ReservationCalendarIntent,
    private val loadOrderPharmacyAndCart: LoadOrderPharmacyAndCartUseCase
) : ViewModel() {

    /**
     * Holds the intent, the pharmacy's name and the pickup time.
     */
    val calendarEvent = MutableLiveData<Triple<Intent, String, Date>>()
    val dialogResult = MutableLiveData<DialogResult>()

    /**
     * Each setCartId call adds its own subscription here. Repeated calls run side by side until
     * onCleared disposes all of them.
     */
    private val disposables = CompositeDisposable()

    fun setCartId(cartId: Long) {
        disposables.add(calendarIntent.start(cartId)
            .zipWith(loadOrderPharmacyAndCart.start(cartId), BiFunction { intent: Intent, (pharmacy, cart): Pair<PharmacyDetails, Cart> ->
                Triple(intent, pharmacy.name, cart.orderDue!!)
            })
            .subscribe({ calendarEvent.value = it }, ErrorConsumer("Could not build the calendar event of cart $cartId") {
                // The error is passed on to the dialog as its result.
                dialogResult.value = DialogResult.Failed(it)
            }))
    }

    override fun onCleared() {
        // Disposing stops pending loads from writing to LiveData after the ViewModel is cleared.
        disposables.dispose()
        super.onCleared()
    }
}
