/*
 * Walks through the special-offers flow. Drawer navigation opens SpecialOffersFragment, whose
 * first row shows an offer. That row's order button leads through TermsAndConditionsFragment to an
 * order in a cart. The cart is read back through a separate PreorderManager built on its own
 * AppDatabaseHelper, so the order must have reached the database. Finally the cart badge shows the
 * count and opens CartOverviewDialog as a child of the offers fragment.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.specialoffers

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.MainScreen
import norlator.mobile.wub.de.apothekeelixier.StandInServer
import norlator.mobile.wub.de.apothekeelixier.dagger.database.AppDatabaseHelper
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.business.PreorderManager
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain.Cart
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain.Order
import norlator.mobile.wub.de.apothekeelixier.runUntil
import norlator.mobile.wub.de.apothekeelixier.shownTexts
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.TermsAndConditionsFragment
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SpecialOffersFragmentTest {

    @get:Rule
    val server = StandInServer()

    @Test
    fun theDrawerShowsTheOffersAndAnOfferGoesIntoTheCartAfterTheTerms() {
        val activity = MainScreen.start().get()
        assertTrue(activity.navigationHelper.navigateTo(AppNavigation.SPECIAL_OFFERS, activity.pharmacyManager.cachedPharmacy!!))
        // The fragment is added after navigateTo returns, so the test waits for it.
        val offers = runUntil { activity.supportFragmentManager.fragments.filterIsInstance<SpecialOffersFragment>().firstOrNull() }
        // Waits for at least one laid-out row; getChildAt(0) is then the first visible offer.
        val list = runUntil { offers.view?.findViewById<RecyclerView>(R.id.recyclerView)?.takeIf { it.childCount > 0 } }
        val row = list.getChildAt(0)
        assertTrue(shownTexts(row).containsAll(listOf("Voltaren Schmerzgel forte", "150 g Gel", "01.12.2026 - 31.12.2026")))

        row.findViewById<View>(R.id.offerOrderBtn).performClick()
        // The terms are a child fragment of the offers screen, and the order only goes in once
        // they are accepted.
        runUntil { offers.childFragmentManager.fragments.filterIsInstance<TermsAndConditionsFragment>().firstOrNull()?.view?.findViewById<View>(R.id.btnAccept) }.performClick()
        val app = RuntimeEnvironment.getApplication()
        // A separate helper and its DAOs read back whatever the app stored.
        val carts = AppDatabaseHelper(app).let { PreorderManager(it.getDao(Cart::class.java), it.getDao(Order::class.java)) }
        // Waits until all carts together hold exactly one order; singleOrNull stays null for zero
        // orders or for two, so a duplicated order would keep the test waiting.
        val order = runUntil { carts.allCartsStream.blockingFirst().flatMap { it.orderList.orEmpty() }.singleOrNull() }
        assertEquals("03161577", order.offer?.pzn)
        assertEquals("03161577", order.orderItem?.getDrug()?.pzn)
        // One click orders one unit.
        assertEquals(1, order.amount)
        // the cart badge counts the order
        val badge = runUntil { activity.findViewById<TextView>(R.id.uiCartBadgeText)?.takeIf { it.isShown && it.text == "1" } }
        // which opens the cart overview with the offer
        (badge.parent as View).performClick()
        // The overview is also added as a child of the offers fragment.
        val overview = runUntil { offers.childFragmentManager.fragments.filterIsInstance<CartOverviewDialog>().firstOrNull()?.view }
        // the offer's order and its summary, on screen
        runUntil { overview.findViewById<RecyclerView>(R.id.recycler_view).childCount == 2 }
        // One unit at the offer's price, shown as amount × unit price.
        assertTrue("1 × 17.95 €" in shownTexts(overview))
    }
}
