/*
 * Checks the actions of the details screen for a drug opened from the user's list: reservation,
 * reminders and contacting the pharmacy. Every test first stores a customer number in the pharmacy
 * preferences, then opens the item through openFromMyList. Dialogs are read through ShadowDialog
 * and started activities through the activity's shadow, with runUntil waiting for work the screen
 * finishes later.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.details

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.StandInServer
import norlator.mobile.wub.de.apothekeelixier.dagger.database.AppDatabaseHelper
import norlator.mobile.wub.de.apothekeelixier.deviceHandles
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Drug
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.DrugDetails
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain.Order
import norlator.mobile.wub.de.apothekeelixier.runUntil
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.ReminderPreferences
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The actions of a drug's details opened from my list. */
@RunWith(RobolectricTestRunner::class)
class MyDrugDetailsTest {

    @get:Rule
    val server = StandInServer()

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Builds an item whose drug has details with the given selling state and distribution state 1;
     * orderable is passed through so a test can make ordering impossible.
     */
    private fun drug(pzn: String, sellingState: Int = 1, orderable: Boolean = true) = Item().apply {
        setDrug(Drug(pzn, "Drug $pzn", orderable = orderable,
            details = DrugDetails(pzn, DrugDetails.SellingState(sellingState, ""), DrugDetails.DistributionState(1))))
    }

    /** Opens the details of [item] from my list, with the build's own pharmacy chosen. */
    private fun open(item: Item): DrugDetailsActivity {
        // Written with commit before opening, so the screen finds this customer number when it
        // starts.
        app.getSharedPreferences("pharmacy", 0).edit().putString("customer_number", "1358845").commit()
        return openFromMyList(item)
    }

    /**
     * Clicks the reservation action only once it has become enabled.
     */
    private fun DrugDetailsActivity.reserve() = runUntil { findViewById<View>(R.id.drug_action_reservation).takeIf { it.isEnabled } }.performClick()

    /** The message of the alert shown, which is then closed. */
    private fun shownMessage() = runUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }.let {
        it.findViewById<TextView>(android.R.id.message)!!.text.toString().also { _ -> it.getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
    }

    @Test
    fun aReservedDrugGoesIntoTheCartButANarcoticOrABlockedDrugIsRefused() {
        val screen = open(drug("01580241"))
        screen.reserve()
        // A reservation that succeeds starts the main screen with the preorder navigation uri as
        // extra.
        assertEquals(app.getString(AppNavigation.PREORDER.intentNavigationUri), runUntil { shadowOf(screen).nextStartedActivity }.getStringExtra("NAVIGATION_INTENT_EXTRA"))
        val orders = AppDatabaseHelper(app).getDao(Order::class.java)
        // The order table must hold exactly one order, for this drug.
        assertEquals("01580241", orders.queryForAll().single().orderItem!!.drug!!.pzn)

        // Selling state 4 and a drug that is not orderable get the same refusal; the count staying
        // at 1 shows neither was stored.
        open(drug("00000001", sellingState = 4)).reserve()
        assertEquals(app.getString(R.string.preorder_error_message_order_narcotics_or_blocked), shownMessage())
        open(drug("00000002", orderable = false)).reserve()
        assertEquals(app.getString(R.string.preorder_error_message_order_narcotics_or_blocked), shownMessage())
        assertEquals(1, orders.countOf())
    }

    @Test
    fun aReminderKeepsTheDrugPendingAndOpensTheRemindersAfterTheLegalNoticeOnce() {
        val item = drug("01580241")
        val screen = open(item)
        screen.findViewById<View>(R.id.drug_action_add_reminder).performClick()
        // The positive button accepts the legal notice shown before the reminders open.
        runUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(app.getString(AppNavigation.REMINDERS.intentNavigationUri), runUntil { shadowOf(screen).nextStartedActivity }.getStringExtra("NAVIGATION_INTENT_EXTRA"))
        // The drug's item id is kept as pending in the reminder preferences.
        assertEquals(item._id, ReminderPreferences(app).pendingItemId)
        // the accepted notice is not asked again, here or on the reminders screen
        screen.findViewById<View>(R.id.drug_action_add_reminder).performClick()
        assertEquals(app.getString(AppNavigation.REMINDERS.intentNavigationUri), runUntil { shadowOf(screen).nextStartedActivity }.getStringExtra("NAVIGATION_INTENT_EXTRA"))
        assertEquals(true, ReminderPreferences(app).isLegalInfoDisabled)
    }

    @Test
    fun thePharmacyIsCalledOrMailed() {
        // Called with the dial action and tel scheme, and the sendto action and mailto scheme,
        // before the screen opens.
        deviceHandles(Intent.ACTION_DIAL, "tel")
        deviceHandles(Intent.ACTION_SENDTO, "mailto")
        val screen = open(drug("01580241"))
        val menu = screen.findViewById<Toolbar>(R.id.toolbar).menu
        // the pharmacy is loaded in the background: the first taps may find it not yet there
        val dial = runUntil { menu.performIdentifierAction(R.id.call_pharmacy, 0).let { shadowOf(screen).nextStartedActivity } }
        // schemeSpecificPart is the number without its tel scheme.
        assertEquals("02582 99170", dial.data!!.schemeSpecificPart)
        menu.performIdentifierAction(R.id.email_pharmacy, 0)
        // The mail intent comes wrapped in a chooser; its address list must be exactly one entry.
        val mail = runUntil { shadowOf(screen).nextStartedActivity }.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf("info@sertuerner-apotheke-everswinkel.de"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
    }
}
