/*
 * Tests the preorder flow: the terms, the cart list, the cart contents and their refusals, the
 * reservation form and its sending, server errors, the calendar entry and renewing a sent cart.
 * Each test sets up state directly through PreorderManager over the same Cart and Order DAOs the
 * app uses, and through the pharmacy and terms stores. It then launches a screen and polls both
 * the views and the database with runUntil. openCart prepares a cart and opens
 * CartContentsActivity on its id. sendReservation builds on openCart: it fills the form with a
 * date and a time and presses send. dialogText reads the message of the latest shown AlertDialog.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.preorder

import android.content.Intent
import android.provider.CalendarContract
import android.view.View
import android.widget.*
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.appcompat.app.AlertDialog
import com.google.gson.Gson
import com.travijuu.numberpicker.library.NumberPicker
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.*
import norlator.mobile.wub.de.apothekeelixier.dagger.database.AppDatabaseHelper
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.DrugDetails
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.business.*
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain.*
import norlator.mobile.wub.de.apothekeelixier.modules.user.business.UserManager
import norlator.mobile.wub.de.apothekeelixier.ui.calendar.CreateCalendarEventFragment
import norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy.NoReservationDialog
import norlator.mobile.wub.de.apothekeelixier.ui.customview.ExtendedInputLayout
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.DrugsFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.cart.CartContentsFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.TermsAndConditionsFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.cartcontents.phone.CartContentsActivity
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.makereservation.MakeReservationFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.makereservation.OrderErrorHandler
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.makereservation.PreorderErrorTranslator
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import retrofit2.HttpException
import retrofit2.Response
import java.util.*

/** The jobs of the preorder: terms, carts and their contents, the reservation, its errors, the calendar, renewing. */
@RunWith(RobolectricTestRunner::class)
class PreorderTest {

    @get:Rule
    val server = StandInServer()

    private val app = RuntimeEnvironment.getApplication()
    private val preorders = AppDatabaseHelper(app).let { PreorderManager(it.getDao(Cart::class.java), it.getDao(Order::class.java)) }
    // blockingGet reads the cart synchronously, so runUntil can poll database state through it.
    private fun cart(id: Long) = preorders.cartById(id).blockingGet()

    // Gson fills the nested drug and its details straight from JSON; the name is "Mittel "
    // followed by the PZN, and state becomes the selling-state id.
    private fun drug(pzn: String, state: Int) =
        Gson().fromJson("""{"itemType":"DRUG","drug":{"pzn":"$pzn","name":"Mittel $pzn","details":{"pzn":"$pzn","sellingState":{"id":$state}}}}""", Item::class.java)

    // commit writes synchronously, so the customer number is in place before any screen reads it.
    private fun pharmacy(customerNumber: String) =
        app.getSharedPreferences("pharmacy", 0).edit().putString("customer_number", customerNumber).commit()

    // The default customer number is the one the passing reservation tests use; the refusal tests
    // pass "4127730" instead.
    private fun openCart(item: Item, sent: Boolean = false, customerNumber: String = "1358845"): Pair<CartContentsActivity, Long> {
        pharmacy(customerNumber)
        PreorderTermsStore(app).accept()
        // The order returned for the added item names its cart; either !! fails the test if the
        // cart or its id is missing.
        val cartId = preorders.addItemToCurrentCart(item).blockingGet().cart!!.id!!
        // closeCart marks the cart as sent at the current date, which the renew test relies on.
        if (sent) preorders.closeCart(cartId, Date()).blockingAwait()
        return launch(CartContentsActivity::class.java, Intent(app, CartContentsActivity::class.java).putExtra("cartIdToLoad", cartId)) to cartId
    }

    private inline fun <reified F> CartContentsActivity.fragment() = runUntil { supportFragmentManager.fragments.filterIsInstance<F>().firstOrNull() }
    // Waits until the view exists and is shown before clicking it.
    private fun CartContentsActivity.click(id: Int) = runUntil { findViewById<View>(id)?.takeIf { it.isShown } }.performClick()

    // Polls until the latest dialog is an AlertDialog that is showing, then reads its standard
    // message view.
    private fun dialogText() = runUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }
        .findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun theTermsAreAcceptedOnceThenANewCartOpens() {
        pharmacy("1358845")
        val preorder = showOnMainScreen(PreorderFragment())
        // The terms show as a dialog fragment in the preorder's child manager; the helper waits
        // until its dialog is showing.
        fun terms() = runUntil { preorder.childFragmentManager.fragments.filterIsInstance<TermsAndConditionsFragment>().firstOrNull()?.dialog?.takeIf { it.isShowing } }
        val list = runUntil { preorder.childFragmentManager.fragments.firstOrNull()?.view }
        list.findViewById<View>(R.id.uiNewReservation).performClick()
        // Cancelling the terms declines them, so the button alone does not open a cart yet.
        terms().cancel()
        // declined: the overlay over the list asks again, and the button then opens a new cart
        list.findViewById<View>(R.id.uiPreorderTermsAndConditions).performClick()
        terms().findViewById<View>(R.id.btnAccept).performClick()
        list.findViewById<View>(R.id.uiNewReservation).performClick()
        val opened = runUntil { shadowOf(preorder.requireActivity()).nextStartedActivity }
        assertEquals(true, PreorderTermsStore(app).isAccepted())
        // Exactly one cart must exist, and its id is the cartIdToLoad extra; the -1 fallback would
        // fail the comparison.
        assertEquals(preorders.allCartsStream.blockingFirst().single().id, opened.getLongExtra("cartIdToLoad", -1))
        // the toolbar's "+" does the same
        preorder.onOptionsItemSelected(org.robolectric.fakes.RoboMenuItem(R.id.addNewCart))
        runUntil { shadowOf(preorder.requireActivity()).nextStartedActivity }
    }

    @Test
    fun aPharmacyWithoutReservationsSaysSo() {
        pharmacy("4127730")
        // The tab factory's result is cast to DrugsFragment so its child manager can be searched.
        val drugs = showOnMainScreen(DrugsFragment.newInstance(DrugsFragment.DrugsTab.PREORDER) as DrugsFragment)
        val preorder = runUntil { drugs.childFragmentManager.fragments.filterIsInstance<PreorderFragment>().firstOrNull() }
        // Passes as soon as NoReservationDialog is found by its class-name tag.
        runUntil { preorder.childFragmentManager.findFragmentByTag(NoReservationDialog::class.java.name) }
    }

    @Test
    fun ordersChangeTheirAmountAndSubstituteAndNarcoticsOrDrugsOutOfDistributionAreRefused() {
        val (activity, cartId) = openCart(drug("04114918", 3))
        val contents = activity.fragment<CartContentsFragment>()
        val picker = runUntil { contents.view?.findViewById<NumberPicker>(R.id.uiOrderAmountPicker)?.takeIf { it.isShown } }
        // The amount goes from 1 to 2, and the new value is polled from the stored order.
        picker.increment()
        runUntil { cart(cartId).orderList!!.single().amount == 2 }
        // out of stock: a substitute is allowed until the switch says no
        runUntil { contents.view?.findViewById<SwitchCompat>(R.id.uiSubstituteSwitch)?.takeIf { it.isShown && it.isChecked } }.performClick()
        runUntil { cart(cartId).orderList!!.single().allowSubstitute == false }
        // Adding a drug with selling state 4 must be refused with the narcotics-or-blocked
        // message.
        contents.onItemsReturned(listOf(drug("00999848", 4)))
        assertEquals(app.getString(R.string.preorder_error_message_order_narcotics_or_blocked), dialogText())
        // The refusal dialog is dismissed, so the next check reads the dialog of the next refusal.
        ShadowDialog.getLatestDialog().dismiss()
        contents.onItemsReturned(listOf(drug("01580241", 1)))
        assertEquals(app.getString(R.string.drug_search_out_of_distribution_message), dialogText())
        (picker.parent as View).findViewById<View>(R.id.uiOrderRemoveItem).performClick()
        runUntil { cart(cartId).orderList!!.isEmpty() }
        // the emptied cart offers adding; with a drug again, the reservation
        runUntil { activity.findViewById<View>(R.id.uiCartContentsAdd).takeIf { it.isShown } }
        // The same PZN with its distribution state replaced is accepted again, and the reservation
        // button must then be shown and clickable.
        contents.onItemsReturned(listOf(drug("04114918", 3).apply { drug!!.details.distributionState = DrugDetails.DistributionState(1) }))
        activity.click(R.id.uiMakeReservationButton)
    }

    private fun sendReservation(item: Item, customerNumber: String = "1358845", name: String = "Erika Muster", email: String = "erika@example.org"): Pair<CartContentsActivity, Long> {
        val (activity, cartId) = openCart(item, customerNumber = customerNumber)
        activity.click(R.id.uiMakeReservationButton)
        val form = activity.fragment<MakeReservationFragment>()
        mapOf(R.id.uiUserNameInput to name, R.id.uiUserEmailInput to email, R.id.uiUserPhoneInput to "0251 123456")
            .forEach { (id, text) -> form.requireView().findViewById<ExtendedInputLayout>(id).text = text }
        // From a Wednesday, seven days on is the next Wednesday, and the Monday of that week is
        // five days ahead; whichever day the week starts on, the result stays between 1 and 13
        // days in the future.
        val monday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 7); set(Calendar.DAY_OF_WEEK, Calendar.MONDAY) }
        form.onDateSet(DatePicker(activity), monday.get(Calendar.YEAR), monday.get(Calendar.MONTH), monday.get(Calendar.DAY_OF_MONTH))
        // The time is set to 10:00 on that Monday, before send is pressed.
        form.onTimeSet(TimePicker(activity), 10, 0)
        activity.click(R.id.uiMakeReservationSend)
        return activity to cartId
    }

    @Test
    fun aSentReservationClosesTheCartKeepsTheUserDataAndGoesIntoTheCalendar() {
        val (activity, cartId) = sendReservation(drug("01580241", 1))
        // After sending, CreateCalendarEventFragment appears; the test waits for its description
        // before pressing the button.
        val calendar = activity.fragment<CreateCalendarEventFragment>()
        runUntil { calendar.view?.findViewById<TextView>(R.id.uiCreateCalendarEventDescription)?.text?.isNotEmpty() }
        calendar.requireView().findViewById<View>(R.id.uiCreateCalendarButton).performClick()
        // nextStartedActivity consumes each intent, so any other intent started meanwhile is
        // dropped until the insert appears.
        val event = runUntil { shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_INSERT } }
        val cart = cart(cartId)
        assertEquals(false, cart.isOpen)
        assertEquals(CalendarContract.Events.CONTENT_URI, event.data)
        // The event begins exactly at the cart's due time, and sending has both closed the cart
        // and stored the entered name as the user.
        assertEquals(cart.orderDue!!.time, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
        assertEquals("Erika Muster", UserManager(app).getUser().blockingGet().name)
    }

    @Test
    fun theServerRefusesAPharmacyWithoutReservations() {
        sendReservation(drug("01580241", 1), "4127730")
        // With this customer number the sent reservation comes back with the error text
        // preorder_error_3_0_0.
        assertEquals(app.getString(R.string.preorder_error_3_0_0), dialogText())
    }

    @Test
    fun anErrorWithoutAReadableBodyOffersARetryAndOfSeveralCodesTheKnownOneShows() {
        val (activity, _) = openCart(drug("01580241", 1))
        val handler = OrderErrorHandler(activity, Gson(), PreorderErrorTranslator())
        // A 502 whose body is HTML falls back to the generic order_failed_msg; the empty lambda is
        // the retry action.
        handler.handleError(HttpException(Response.error<Any>(502, "<html>Bad Gateway</html>".toResponseBody()))) {}
        assertEquals(app.getString(R.string.order_failed_msg), dialogText())
        ShadowDialog.getLatestDialog().dismiss()
        // Of the two codes in the message, "9-9" yields nothing and "1-13" together with code 2
        // selects preorder_error_2_1_13.
        handler.handleError(HttpException(Response.error<Any>(400, """{"code":2,"message":["9-9","1-13"]}""".toResponseBody()))) {}
        assertEquals(app.getString(R.string.preorder_error_2_1_13), dialogText())
    }

    @Test
    fun aSentCartShowsTheAmountOfItsOrders() {
        pharmacy("1358845")
        PreorderTermsStore(app).accept()
        val order = preorders.addItemToCurrentCart(drug("01580241", 1)).blockingGet()
        val cartId = order.cart!!.id!!
        // The amount is set to 3 before the cart is closed, so the sent cart must show its picker
        // at 3.
        preorders.updateOrder(cartId, order.id!!) { it.amount = 3 }.blockingAwait()
        preorders.closeCart(cartId, Date()).blockingAwait()
        val activity = launch(CartContentsActivity::class.java, Intent(app, CartContentsActivity::class.java).putExtra("cartIdToLoad", cartId))
        val contents = activity.fragment<CartContentsFragment>()
        runUntil { contents.view?.findViewById<NumberPicker>(R.id.uiOrderAmountPicker)?.takeIf { it.isShown && it.value == 3 } }
    }

    @Test
    fun aSentReservationIsRenewedAsANewCart() {
        val (activity, _) = openCart(drug("01580241", 1), sent = true)
        // A sent cart labels its main button with preorder_renew_reservation; confirming the
        // dialog must create an open cart with one order.
        runUntil { activity.findViewById<TextView>(R.id.uiMakeReservationButton)?.takeIf { it.text == app.getString(R.string.preorder_renew_reservation) } }
        activity.click(R.id.uiMakeReservationButton)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        runUntil { preorders.allCartsStream.blockingFirst().singleOrNull { it.isOpen == true }?.orderList?.size == 1 }
    }

    @Test
    fun aReloadedCartKeepsTheDrugsOfItsOrders() {
        // Needs neither terms nor pharmacy; reloading the cart must keep the nested drug's PZN and
        // selling state.
        val cartId = preorders.addItemToCurrentCart(drug("04114918", 3)).blockingGet().cart!!.id!!
        val drug = cart(cartId).orderList!!.single().orderItem!!.getDrug()!!
        assertEquals("04114918" to 3, drug.pzn to drug.details.sellingState!!.id)
    }

    @Test
    fun theFormShowsTheErrorOfEachFieldAndSendsNothing() {
        // A name of a single space and an email without a domain must both fail validation.
        val (activity, cartId) = sendReservation(drug("01580241", 1), name = " ", email = "erika@")
        val form = activity.fragment<MakeReservationFragment>().requireView()
        // the first field in error takes the focus, the others show their error
        runUntil { form.findViewById<ExtendedInputLayout>(R.id.uiUserNameInput).findViewById<View>(R.id.uiLimitedEditText).hasFocus() }
        assertEquals(app.getString(R.string.settings_user_email_incorrect), form.findViewById<ExtendedInputLayout>(R.id.uiUserEmailInput).error)
        // The cart is still open, so nothing was sent.
        assertEquals(true, cart(cartId).isOpen)
    }

    @Test
    fun theCartListShowsCurrentAndPastCartsOpensOneAndDeletesOne() {
        pharmacy("1358845")
        PreorderTermsStore(app).accept()
        // One sent cart and one new open cart are set up, so the list has both sections.
        val sentId = preorders.addItemToCurrentCart(drug("01580241", 1)).blockingGet().cart!!.id!!
        preorders.closeCart(sentId, Date()).blockingAwait()
        val openId = preorders.createCart().blockingGet().id!!
        val preorder = showOnMainScreen(PreorderFragment())
        // Four rows: the current header, the open cart, the past header and the sent cart, whose
        // six texts are compared below.
        val list = runUntil { preorder.childFragmentManager.fragments.firstOrNull()?.view?.findViewById<RecyclerView>(R.id.uiCartList)?.takeIf { it.childCount == 4 } }
        // Both carts are dated today in German format, for example 05.03.2024.
        val date = java.text.SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(Date())
        assertEquals(listOf("Aktuelle Vorbestellung", "Offene Vorbestellung", "Zuletzt bearbeitet am $date", "Frühere Vorbestellungen", "Vorbestellung", date), shownTexts(list))
        // Row 3 is the sent cart; deleting it must leave only the open cart in the database.
        list.getChildAt(3).findViewById<View>(R.id.delete_layout).performClick()
        runUntil { preorders.allCartsStream.blockingFirst().map { it.id } == listOf(openId) }
        // With two rows left, row 1 is the open cart, and tapping it opens that cart's id.
        runUntil { list.childCount == 2 }.let { list.getChildAt(1).findViewById<View>(R.id.content).performClick() }
        assertEquals(openId, runUntil { shadowOf(preorder.requireActivity()).nextStartedActivity }.getLongExtra("cartIdToLoad", -1))
    }
}
