package norlator.mobile.wub.de.apothekeelixier.ui.drugs.preorder

import android.content.Intent
import android.provider.CalendarContract
import android.view.View
import android.widget.*
import androidx.appcompat.app.AlertDialog
import com.google.gson.Gson
import com.travijuu.numberpicker.library.NumberPicker
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.*
import norlator.mobile.wub.de.apothekeelixier.dagger.database.AppDatabaseHelper
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.business.*
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain.*
import norlator.mobile.wub.de.apothekeelixier.modules.user.business.UserManager
import norlator.mobile.wub.de.apothekeelixier.ui.calendar.CreateCalendarEventFragment
import norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy.NoReservationDialog
import norlator.mobile.wub.de.apothekeelixier.ui.customview.ExtendedInputLayout
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.cart.CartContentsFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.cartcontents.phone.CartContentsActivity
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.makereservation.MakeReservationFragment
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.*

/** The jobs of the preorder: terms, carts and their contents, the reservation, its errors, the calendar, renewing. */
@RunWith(RobolectricTestRunner::class)
class PreorderTest {

    @get:Rule
    val server = StandInServer()

    private val app = RuntimeEnvironment.getApplication()
    private val preorders = AppDatabaseHelper(app).let { PreorderManager(it.getDao(Cart::class.java), it.getDao(Order::class.java)) }
    private fun cart(id: Long) = preorders.cartById(id).blockingGet()

    private fun drug(pzn: String, state: Int) =
        Gson().fromJson("""{"itemType":"DRUG","drug":{"pzn":"$pzn","name":"Mittel $pzn","details":{"sellingState":{"id":$state}}}}""", Item::class.java)

    private fun pharmacy(customerNumber: String) =
        app.getSharedPreferences("pharmacy", 0).edit().putString("customer_number", customerNumber).commit()

    private fun openCart(item: Item, sent: Boolean = false, customerNumber: String = "1358845"): Pair<CartContentsActivity, Long> {
        pharmacy(customerNumber)
        PreorderTermsStore(app).accept()
        val cartId = preorders.addItemToCurrentCart(item).blockingGet().cart!!.id!!
        if (sent) preorders.closeCart(cartId, Date()).blockingAwait()
        return launch(CartContentsActivity::class.java, Intent(app, CartContentsActivity::class.java).putExtra("cartIdToLoad", cartId)) to cartId
    }

    private inline fun <reified F> CartContentsActivity.fragment() = runUntil { supportFragmentManager.fragments.filterIsInstance<F>().firstOrNull() }
    private fun CartContentsActivity.click(id: Int) = runUntil { findViewById<View>(id)?.takeIf { it.isShown } }.performClick()

    private fun dialogText() = runUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }
        .findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun theTermsAreAcceptedOnceThenANewCartOpens() {
        pharmacy("1358845")
        val preorder = showOnMainScreen(PreorderFragment())
        runUntil { preorder.childFragmentManager.fragments.firstOrNull()?.view?.findViewById<View>(R.id.uiNewReservation) }.performClick()
        runUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnAccept) }.performClick()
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
        runUntil { cart(cartId).orderList!!.single().amount == 2 }
        contents.onItemsReturned(listOf(drug("00999848", 4)))
        assertEquals(app.getString(R.string.preorder_error_message_order_narcotics_or_blocked), dialogText())
        (picker.parent as View).findViewById<View>(R.id.uiOrderRemoveItem).performClick()
        runUntil { cart(cartId).orderList!!.isEmpty() }
    }

    private fun sendReservation(item: Item, customerNumber: String = "1358845"): Pair<CartContentsActivity, Long> {
        val (activity, cartId) = openCart(item, customerNumber = customerNumber)
        activity.click(R.id.uiMakeReservationButton)
        val form = activity.fragment<MakeReservationFragment>()
        mapOf(R.id.uiUserNameInput to "Erika Muster", R.id.uiUserEmailInput to "erika@example.org", R.id.uiUserPhoneInput to "0251 123456")
            .forEach { (id, text) -> form.requireView().findViewById<ExtendedInputLayout>(id).text = text }
        val monday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 7); set(Calendar.DAY_OF_WEEK, Calendar.MONDAY) }
        form.onDateSet(DatePicker(activity), monday.get(Calendar.YEAR), monday.get(Calendar.MONTH), monday.get(Calendar.DAY_OF_MONTH))
        form.onTimeSet(TimePicker(activity), 10, 0)
        activity.click(R.id.uiMakeReservationSend)
        return activity to cartId
    }

    @Test
    fun aSentReservationClosesTheCartKeepsTheUserDataAndGoesIntoTheCalendar() {
        val (activity, cartId) = sendReservation(drug("01580241", 1))
        val calendar = activity.fragment<CreateCalendarEventFragment>()
        runUntil { calendar.view?.findViewById<TextView>(R.id.uiCreateCalendarEventDescription)?.text?.isNotEmpty() }
        calendar.requireView().findViewById<View>(R.id.uiCreateCalendarButton).performClick()
        val event = runUntil { shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_INSERT } }
        val cart = cart(cartId)
        assertEquals(false, cart.isOpen)
        assertEquals(CalendarContract.Events.CONTENT_URI, event.data)
        assertEquals(cart.orderDue!!.time, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
        assertEquals("Erika Muster", UserManager(app).getUser().blockingGet().name)
    }

    @Test
    fun theServerRefusesAPharmacyWithoutReservations() {
        sendReservation(drug("01580241", 1), "4127730")
        assertEquals(app.getString(R.string.preorder_error_3_0_0), dialogText())
    }

    @Test
    fun aSentReservationIsRenewedAsANewCart() {
        val (activity, _) = openCart(drug("01580241", 1), sent = true)
        runUntil { activity.findViewById<TextView>(R.id.uiMakeReservationButton)?.takeIf { it.text == app.getString(R.string.preorder_renew_reservation) } }
        activity.click(R.id.uiMakeReservationButton)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        runUntil { preorders.allCartsStream.blockingFirst().singleOrNull { it.isOpen == true }?.orderList?.size == 1 }
    }
}
