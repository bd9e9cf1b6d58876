package norlator.mobile.wub.de.apothekeelixier.ui.drugs.preorder

import android.content.Intent
import android.provider.CalendarContract
import android.view.View
import android.widget.DatePicker
import android.widget.TextView
import android.widget.TimePicker
import com.travijuu.numberpicker.library.NumberPicker
import androidx.appcompat.app.AlertDialog
import com.google.gson.Gson
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.*
import norlator.mobile.wub.de.apothekeelixier.dagger.database.AppDatabaseHelper
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.business.PreorderManager
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.business.PreorderTermsStore
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain.Cart
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain.Order
import norlator.mobile.wub.de.apothekeelixier.modules.user.business.UserManager
import norlator.mobile.wub.de.apothekeelixier.ui.calendar.CreateCalendarEventFragment
import norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy.NoReservationDialog
import norlator.mobile.wub.de.apothekeelixier.ui.customview.ExtendedInputLayout
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.cart.CartContentsFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.cartcontents.phone.CartContentsActivity
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.makereservation.MakeReservationFragment
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class PreorderTest {

    @get:Rule
    val server = StandInServer()

    private val app = RuntimeEnvironment.getApplication()
    private val preorders = AppDatabaseHelper(app).let { PreorderManager(it.getDao(Cart::class.java), it.getDao(Order::class.java)) }

    private fun drug(pzn: String, state: Int) =
        Gson().fromJson("""{"itemType":"DRUG","drug":{"pzn":"$pzn","name":"Mittel $pzn","details":{"sellingState":{"id":$state}}}}""", Item::class.java)

    private fun pharmacy(customerNumber: String) =
        app.getSharedPreferences("pharmacy", 0).edit().putString("customer_number", customerNumber).commit()

    /** Opens the cart's contents, with the terms accepted. */
    private fun openCart(item: Item, sent: Boolean = false): Pair<CartContentsActivity, Long> {
        pharmacy("1358845")
        PreorderTermsStore(app).accept()
        val cartId = preorders.addItemToCurrentCart(item).blockingGet().cart!!.id!!
        if (sent) preorders.closeCart(cartId, Date()).blockingAwait()
        return launch(CartContentsActivity::class.java, Intent(app, CartContentsActivity::class.java).putExtra("cartIdToLoad", cartId)) to cartId
    }

    private inline fun <reified F> CartContentsActivity.fragment() = runUntil { supportFragmentManager.fragments.filterIsInstance<F>().firstOrNull() }

    private fun dialogText() = runUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }
        .findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun theTermsAreAcceptedOnceThenANewCartOpens() {
        pharmacy("1358845")
        val preorder = showOnMainScreen(PreorderFragment())
        runUntil { preorder.view?.findViewById<View>(R.id.uiNewReservation) }.performClick()
        runUntil { preorder.childFragmentManager.findFragmentByTag("norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.TermsAndConditionsFragment")?.view }
            .findViewById<View>(R.id.btnAccept).performClick()
        val opened = runUntil { shadowOf(preorder.requireActivity()).nextStartedActivity }
        assertEquals(true, PreorderTermsStore(app).isAccepted())
        assertEquals(preorders.allCartsStream.blockingFirst().single().id, opened.getLongExtra("cartIdToLoad", -1))
    }

    @Test
    fun aPharmacyWithoutReservationsSaysSo() {
        pharmacy("4127730")
        val preorder = showOnMainScreen(PreorderFragment())
        runUntil { preorder.childFragmentManager.findFragmentByTag(NoReservationDialog::class.java.name) }
    }

    @Test
    fun narcoticsAreRefusedAndAmountsChange() {
        val (activity, cartId) = openCart(drug("04114918", 3))
        val contents = activity.fragment<CartContentsFragment>()
        val picker = runUntil { contents.view?.findViewById<NumberPicker>(R.id.uiOrderAmountPicker)?.takeIf { it.isShown } }
        picker.increment()
        runUntil { preorders.cartById(cartId).blockingGet().orderList!!.single().amount == 2 }
        contents.onItemsReturned(listOf(drug("00999848", 4)))
        assertEquals(app.getString(R.string.preorder_error_message_order_narcotics_or_blocked), dialogText())
        (picker.parent as View).findViewById<View>(R.id.uiOrderRemoveItem).performClick()
        runUntil { preorders.cartById(cartId).blockingGet().orderList!!.isEmpty() }
    }

    private fun sendReservation(item: Item): Pair<CartContentsActivity, Long> {
        val (activity, cartId) = openCart(item)
        runUntil { activity.findViewById<View>(R.id.uiMakeReservationButton)?.takeIf { it.isShown } }.performClick()
        val form = activity.fragment<MakeReservationFragment>()
        fun input(id: Int) = form.requireView().findViewById<ExtendedInputLayout>(id)
        input(R.id.uiUserNameInput).text = "Erika Muster"
        input(R.id.uiUserEmailInput).text = "erika@example.org"
        input(R.id.uiUserPhoneInput).text = "0251 123456"
        val monday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 7); set(Calendar.DAY_OF_WEEK, Calendar.MONDAY) }
        form.onDateSet(DatePicker(activity), monday.get(Calendar.YEAR), monday.get(Calendar.MONTH), monday.get(Calendar.DAY_OF_MONTH))
        form.onTimeSet(TimePicker(activity), 10, 0)
        form.requireView().findViewById<View>(R.id.uiMakeReservationSend).performClick()
        return activity to cartId
    }

    @Test
    fun aSentReservationClosesTheCartKeepsTheUserDataAndGoesIntoTheCalendar() {
        val (activity, cartId) = sendReservation(drug("01580241", 1))
        val calendar = activity.fragment<CreateCalendarEventFragment>()
        runUntil { calendar.view?.findViewById<TextView>(R.id.uiCreateCalendarEventDescription)?.text?.isNotEmpty() }
        calendar.requireView().findViewById<View>(R.id.uiCreateCalendarButton).performClick()
        val event = runUntil { shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_INSERT } }
        val cart = preorders.cartById(cartId).blockingGet()
        assertEquals(false, cart.isOpen)
        assertEquals(CalendarContract.Events.CONTENT_URI, event.data)
        assertEquals(cart.orderDue!!.time, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
        assertEquals("Erika Muster", UserManager(app).getUser().blockingGet().name)
    }

    @Test
    fun theServerRefusesANarcotic() {
        sendReservation(drug("00999848", 1))
        assertEquals(app.getString(R.string.preorder_error_2_2_1), dialogText())
    }

    @Test
    fun aSentReservationIsRenewedAsANewCart() {
        val (activity, _) = openCart(drug("01580241", 1), sent = true)
        runUntil { activity.findViewById<TextView>(R.id.uiMakeReservationButton)?.takeIf { it.text == app.getString(R.string.preorder_renew_reservation) } }.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        runUntil { preorders.allCartsStream.blockingFirst().singleOrNull { it.isOpen == true }?.orderList?.size == 1 }
    }
}
