/*
 * Runs the leaflet tab from end to end on the main screen, with StandInServer as a JUnit rule
 * around the test. The test navigates to the tab, passes the terms, types "ibu" into the search,
 * and taps the first result. It checks that DrugDetailsActivity was started and waits until the
 * view model reports the selected item. It then pauses and resumes the main screen, expects the
 * drug among the recent rows, and deletes that row. The recent list's view is captured once and
 * reused after the resume.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.leaflet

import android.view.View
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.MainScreen
import norlator.mobile.wub.de.apothekeelixier.StandInServer
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.runUntil
import norlator.mobile.wub.de.apothekeelixier.shownTexts
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.DrugsFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.DrugsTabNavigator
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.TermsAndConditionsFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.details.DrugDetailsActivity
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.search.DrugSearchFragment
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LeafletListFragmentTest {

    @get:Rule
    val server = StandInServer()

    @Test
    fun afterTheTermsAFoundLeafletIsReadKeptAmongTheRecentOnesAndDeleted() {
        val main = MainScreen.start()
        val activity = main.get()
        DrugsTabNavigator(activity.supportFragmentManager).navigateToTab(DrugsFragment.DrugsTab.LEAFLET)
        // singleOrNull yields null while there is no DrugsFragment or no LeafletListFragment, and
        // takeIf yields null until the tab is resumed, so runUntil keeps polling until the nested
        // tab is ready.
        val tab = runUntil { activity.supportFragmentManager.fragments.filterIsInstance<DrugsFragment>().singleOrNull()
            ?.childFragmentManager?.fragments?.filterIsInstance<LeafletListFragment>()?.singleOrNull()?.takeIf { it.isResumed } }
        val recent = runUntil { tab.getListFragment()?.view }
        // The button in the recent list's view must be shown before the click; in this test it
        // leads to the terms, which the next step accepts.
        runUntil { recent.findViewById<View>(R.id.button).takeIf { it.isShown } }.performClick()
        runUntil { tab.childFragmentManager.fragments.filterIsInstance<TermsAndConditionsFragment>().singleOrNull()?.view }
            .findViewById<View>(R.id.btnAccept).performClick()

        // The search fragment is found by the tag equal to its class name and appears only after
        // the terms are accepted.
        val search = runUntil { tab.childFragmentManager.findFragmentByTag(DrugSearchFragment::class.java.name)?.view }
        val stored = mutableListOf<Item>()
        // observeForever needs no lifecycle owner, so every selection the view model emits during
        // the test is collected into stored.
        ViewModelProvider(tab, tab.viewModelFactory)[LeafletRootViewModel::class.java].selectedItems().observeForever { stored += it }
        search.findViewById<EditText>(R.id.drug_search_phrase_edit).apply { requestFocus(); setText("ibu") }
        runUntil { search.findViewById<RecyclerView>(R.id.search_results).getChildAt(0) }.performClick()
        // nextStartedActivity gives the intent the tap started; its component must name
        // DrugDetailsActivity.
        assertEquals(DrugDetailsActivity::class.java.name, runUntil { shadowOf(activity).nextStartedActivity }.component!!.className)
        // the details show while the found leaflet is stored among the recent ones: the person comes back after that
        runUntil { stored.isNotEmpty() }
        // The recent list is checked only after this pause and resume, which stand for the person
        // coming back from the details.
        main.pause().resume()

        val list = recent.findViewById<RecyclerView>(R.id.recycler_view)
        // Waits until the list shows any text at all, then requires the found drug's name among
        // those texts.
        assert("Ibuprofen AL 400 mg Filmtabletten" in runUntil { shownTexts(list).takeIf { it.isNotEmpty() } })
        list.getChildAt(0).findViewById<View>(R.id.delete_layout).performClick()
        // The delete click on the only row must empty the adapter; runUntil polls until the count
        // reaches zero.
        runUntil { list.adapter!!.itemCount == 0 }
    }
}
