/*
 * Robolectric tests open KnowledgeFragment2 through MainScreen.start with a deep-link host string
 * resource. They read the texts of the current tab through KnowledgePagerAdapter.pageAt. The tests
 * cover the tab chosen by the link and the search box filter, and the language menu switching the
 * adviser's texts. They also cover the feature check for a pharmacy without the library and the
 * tablet pane, where cross links open and back returns.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.knowledge

import android.view.View
import android.widget.EditText
import androidx.viewpager.widget.ViewPager
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.MainScreen
import norlator.mobile.wub.de.apothekeelixier.StandInServer
import norlator.mobile.wub.de.apothekeelixier.runUntil
import norlator.mobile.wub.de.apothekeelixier.shownTexts
import norlator.mobile.wub.de.apothekeelixier.ui.main.MainActivity
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class KnowledgeFragment2Test {

    @get:Rule
    val server = StandInServer()

    /**
     * Set by open, so the tablet test can call onBackPressed on the same activity.
     */
    private lateinit var activity: MainActivity

    private fun open(host: Int): KnowledgeFragment2 {
        // The host string resource is read and passed as the start link.
        activity = MainScreen.start(RuntimeEnvironment.getApplication().getString(host)).get()
        return runUntil { activity.supportFragmentManager.fragments.filterIsInstance<KnowledgeFragment2>().firstOrNull() }
    }

    /** The texts of the shown tab. */
    private fun texts(screen: KnowledgeFragment2): List<String> {
        val pager = screen.requireView().findViewById<ViewPager>(R.id.uiDrugsPager)
        // Returns an empty list while the adapter is not yet a KnowledgePagerAdapter, so waits on
        // the texts keep running.
        val adapter = pager.adapter as? KnowledgePagerAdapter ?: return emptyList()
        // pageAt may give null, and the page's view is passed on as it is.
        return shownTexts(adapter.pageAt(pager.currentItem)?.view)
    }

    @Test
    fun aDeepLinkOpensItsTabAndTheSearchBoxFiltersTheTeasers() {
        val screen = open(R.string.uri_host_herbs)
        runUntil { texts(screen).containsAll(listOf("Kamille", "Salbei")) }
        // The herbs link must select the pager item at KnowledgeSection.HERBS.ordinal, so the
        // section order and the pager order have to match.
        assertEquals(KnowledgeSection.HERBS.ordinal, screen.requireView().findViewById<ViewPager>(R.id.uiDrugsPager).currentItem)

        // Typing sal into the search box must keep the matching teaser and drop the other one.
        screen.knowledgeSearchMenu.searchView!!.findViewById<EditText>(R.id.inputText).setText("sal")
        runUntil { texts(screen).contains("Salbei") && !texts(screen).contains("Kamille") }
    }

    @Test
    fun theLanguageMenuShowsTheAdviserInEnglish() {
        val screen = open(R.string.uri_host_adviser)
        // The menu is used only after isLanguageMenuEnabled reports true and the German text is
        // shown.
        runUntil { "Erkältung oder Grippe?" in texts(screen) && screen.viewModel.isLanguageMenuEnabled() }
        // onOptionsItemSelected is called directly with a RoboMenuItem for action_en, in place of
        // a menu tap.
        screen.onOptionsItemSelected(RoboMenuItem(R.id.action_en))
        runUntil { "Cold or flu?" in texts(screen) }
    }

    @Test
    fun aPharmacyWithoutTheLibraryHasNoKnowledgeScreen() {
        val main = MainScreen.start(customerNumber = "4127730").get()
        // navigateTo returns false for this pharmacy and shows feature_not_available instead of
        // opening the herbs tab.
        assertFalse(main.navigationHelper.navigateTo(AppNavigation.KNOWLEDGE_HERBS, main.pharmacyManager.cachedPharmacy!!))
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.feature_not_available), ShadowToast.getTextOfLatestToast())
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp")
    fun onATabletACrossLinkOpensInThePaneAndBackReturns() {
        val screen = open(R.string.uri_host_adviser)
        // The list used for taps and texts is the resumed KnowledgeFragment child of the screen.
        val list = runUntil { (screen.childFragmentManager.fragments.filterIsInstance<KnowledgeFragment>().firstOrNull { it.isResumed }) }
        // the row around the text takes the tap
        val tap = { text: String -> generateSequence(runUntil { findText(list.requireView(), text) }) { it.parent as? View }.first { it.isClickable }.performClick() }
        // generateSequence starts at the found text view and climbs its parents; first throws when
        // no view in the chain is clickable.
        tap("Erkältung oder Grippe?")
        val cold = "So unterscheiden Sie einen grippalen Infekt von der echten Grippe."
        runUntil { cold in shownTexts(list.view) }
        tap("Fieber")
        runUntil { "Körpertemperatur über 38 °C." in shownTexts(list.view) }
        // Back must go from the second article to the first inside the pane, without leaving the
        // screen.
        activity.onBackPressed()
        runUntil { cold in shownTexts(list.view) }
    }

    /**
     * Depth-first search for a visible TextView with exactly this text; the first match in child
     * order wins, and null means there is none.
     */
    private fun findText(root: View, text: String): View? =
        if (root is android.widget.TextView && root.isShown && root.text.toString() == text) root
        else (root as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findText(group.getChildAt(it), text) } }
}
