/*
 * Turns an order id into an Android calendar insert intent for picking up a reservation. The id
 * goes to loadOrderPharmacyAndCartUseCase, whose result is split into pharmacy details and cart,
 * and buildEventIntent fills the event from both. Title and description text come from string
 * resources through the context. unscheduledStream then applies applySchedulers to the chain
 * before returning it.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.makereservation.usecases

import android.content.Context
import android.content.Intent
import android.provider.CalendarContract
import norlator.mobile.wub.de.apothekeelixier.commons.IoMainSingle
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyDetails
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain.Cart
import io.reactivex.Single
import io.reactivex.functions.Function
import java.text.SimpleDateFormat
import java.util.Locale
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/** Builds the intent to open the calendar native app when creating reservation **/
class ReservationCalendarIntent(
    private val loadOrderPharmacyAndCartUseCase: LoadOrderPharmacyAndCartUseCase,
    private val context: Context
) : IoMainSingle<Intent, Long> {

    companion object {
        /**
         * One formatter shared by every instance, giving day/month/year with 24-hour time for the
         * description.
         */
        private val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.GERMAN)
    }

    /**
     * Begin and end are both orderDue, so the event has no length; a null orderDue throws here,
     * and map turns that into an error of the Single.
     */
    private  fun buildEventIntent(cart: Cart, details: PharmacyDetails): Intent {
        return Intent(Intent.ACTION_INSERT)
            .setData(CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, cart.orderDue!!.time)
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, cart.orderDue!!.time)
            .putExtra(CalendarContract.Events.DESCRIPTION, buildDescription(details, cart))
            .putExtra(CalendarContract.Events.EVENT_LOCATION, details.addressString)
            .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY)
            .putExtra(CalendarContract.Events.TITLE, buildTitle())
    }

    /**
     * The resource string gets two arguments in this order: the pharmacy name, then the formatted
     * due date.
     */
    private  fun buildDescription(details: PharmacyDetails, cart: Cart): String {
       return context.getString(R.string.make_reservation_calendar_description, details.name, dateFormat.format(cart.orderDue))
    }

    private  fun buildTitle(): String {
       return context.getString(R.string.make_reservation_calendar_event_title_pickup)
    }

    override fun unscheduledStream(id: Long): Single<Intent> {
        // The lambda destructures the loaded value, so its first component must be the pharmacy
        // details and its second the cart.
        val intentSingle = loadOrderPharmacyAndCartUseCase.start(id)
            .map(Function { (details, cart) ->
                buildEventIntent(cart, details)
            })
        return intentSingle.applySchedulers()
    }
}
