/*
 * Exercises the interaction check: the terms overlay, the details of a check of several drugs,
 * double-therapy detection, editing a check's drugs and name, the history list with deletion, and
 * renaming on a tablet layout. On the default configuration a check is made by hosting
 * InteractionCheckFragment in a spare activity, accepting the terms in code, handing it items and
 * launching the details activity from the intent it starts. Under the tablet qualifiers the
 * details fragment appears as a child of the check fragment instead. Row lookups wait on the shown
 * texts of the details list.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.StandInServer
import norlator.mobile.wub.de.apothekeelixier.launch
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Drug
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.interaction.business.InteractionTermsStore
import norlator.mobile.wub.de.apothekeelixier.runUntil
import norlator.mobile.wub.de.apothekeelixier.showOnMainScreen
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.DrugsFragment
import norlator.mobile.wub.de.apothekeelixier.shownTexts
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.models.InteractionDrugModel
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.search.DrugSearchFragment
import norlator.mobile.wub.de.apothekeelixier.ui.pharmacysearchhelp.PharmacySearchHelpActivity
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.TypedViewHolderAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class InteractionCheckTest {

    @get:Rule
    val server = StandInServer()

    /**
     * Both drug names on separate lines; rows are matched against this whole text.
     */
    private val warning = "Ibuprofen AL 400 mg Filmtabletten\nRamipril HEXAL 5 mg Tabletten"

    /**
     * An item holding only a drug with the given PZN and name.
     */
    private fun drug(pzn: String, name: String) = Item().apply { setDrug(Drug(pzn, name)) }

    private fun ramipril() = drug("04114918", "Ramipril HEXAL 5 mg Tabletten")

    /**
     * Adds the fragment over the activity's content view and commits at once, returning the
     * activity for chaining.
     */
    private fun <A : FragmentActivity> A.showing(fragment: androidx.fragment.app.Fragment) = also {
        supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
    }

    /**
     * PharmacySearchHelpActivity serves here only as a container for the fragments under test.
     */
    private fun host() = launch(PharmacySearchHelpActivity::class.java)

    /** Creates a check of [items] on the check screen (phone) and opens the details screen it starts. */
    private fun createCheck(vararg items: Item): InteractionDetailsActivity {
        val check = InteractionCheckFragment()
        val activity = host().showing(check)
        // Terms are accepted in code, skipping the overlay that the first test covers.
        check.onTermsAndConditionsAccepted()
        check.onItemsReturned(items.toList())
        // Robolectric records started activities without running them, so the details activity is
        // launched by hand from the recorded intent.
        val intent = runUntil<Intent> { shadowOf(activity).nextStartedActivity }
        return launch(InteractionDetailsActivity::class.java, intent)
    }

    /**
     * Waits until [text] is among the shown texts of the details list and returns all of those
     * texts.
     */
    private fun Activity.rowsWith(text: String): List<String> =
        runUntil { shownTexts(findViewById(R.id.uiInteractionDetailsRecyler)).takeIf { text in it } }

    /**
     * Returns the first laid-out child whose texts contain [text]; rows not laid out are not
     * searched.
     */
    private fun RecyclerView.rowWith(text: String): View =
        runUntil { (0 until childCount).map(::getChildAt).firstOrNull { text in shownTexts(it) } }

    @Test
    fun theTermsCoverTheCheckUntilTheyAreAcceptedAndWaitForItsTab() {
        val drugs = showOnMainScreen(DrugsFragment.newInstance(DrugsFragment.DrugsTab.PREORDER) as DrugsFragment)
        // The check fragment is a child of DrugsFragment even before its tab is chosen; it is
        // taken only once its view exists.
        val check = runUntil { drugs.childFragmentManager.fragments.filterIsInstance<InteractionCheckFragment>().firstOrNull()?.takeIf { it.view != null } }
        // While another tab is selected, no terms fragment has been added.
        assertEquals(emptyList<Any>(), check.childFragmentManager.fragments.filterIsInstance<TermsAndConditionsFragment>())

        drugs.selectTab(DrugsFragment.DrugsTab.INTERACTIONS)
        val terms = runUntil { check.childFragmentManager.fragments.filterIsInstance<TermsAndConditionsFragment>().firstOrNull()?.view }
        assertTrue(check.requireView().findViewById<View>(R.id.termsConditionsOverlay).isShown)

        terms.findViewById<View>(R.id.btnAccept).performClick()

        assertFalse(check.requireView().findViewById<View>(R.id.termsConditionsOverlay).isShown)
        // A fresh InteractionTermsStore must read acceptance as stored.
        assertTrue(InteractionTermsStore(RuntimeEnvironment.getApplication()).isAccepted())
    }

    @Test
    fun aCheckListsItsInteractionsAndTheirDetails() {
        val details = createCheck(drug("01580241", "Ibuprofen AL 400 mg Filmtabletten"), ramipril())
        val rows = details.rowsWith(warning)
        // The first row is the section header and the second the pair's warning; no double-therapy
        // header appears for these two drugs.
        assertEquals(listOf("Wechselwirkungen", warning), rows.take(2))
        assertFalse("Doppeltherapie" in rows)

        // Child 1 is the warning row; clicking it opens the details dialog fragment found by its
        // tag.
        details.findViewById<RecyclerView>(R.id.uiInteractionDetailsRecyler).getChildAt(1).performClick()

        val dialog = runUntil { details.supportFragmentManager.findFragmentByTag("INTERACTION DETAILS DIALOG")?.view }
        assertTrue("Mittelschwere Wechselwirkung" in shownTexts(dialog))
    }

    @Test
    fun drugsSharingAnIngredientAreADoubleTherapy() {
        // Two products with the same active ingredient; the first shown text must be the
        // double-therapy header.
        val details = createCheck(drug("03432397", "Paracetamol 500"), drug("03432400", "Paracetamol ratiopharm"))
        assertEquals("Doppeltherapie", details.rowsWith("Doppeltherapie").first())
    }

    @Test
    fun aDrugIsRemovedAndAnotherAddedThenTheCheckIsRenamedListedAndDeleted() {
        val details = createCheck(drug("01580241", "Ibuprofen AL 400 mg Filmtabletten"), drug("03432397", "Paracetamol ratiopharm 500 mg Tabletten"))
        details.rowsWith("Paracetamol ratiopharm 500 mg Tabletten")
        val fragment = details.supportFragmentManager.fragments.filterIsInstance<InteractionDetailsFragment>().single()
        val list = details.findViewById<RecyclerView>(R.id.uiInteractionDetailsRecyler)
        @Suppress("UNCHECKED_CAST")
        fragment.onDeleteClicked((list.adapter as TypedViewHolderAdapter<Any>).items.filterIsInstance<InteractionDrugModel>().last())
        details.rowsWith(details.getString(R.string.not_enough_drugs_to_check_interaction))
        // Tapping the drugs row opens the drug search as a child fragment tagged with its class
        // name.
        list.rowWith("Medikamente").performClick()
        val search = runUntil { fragment.childFragmentManager.findFragmentByTag(DrugSearchFragment::class.java.name)?.view }
        search.findViewById<EditText>(R.id.drug_search_phrase_edit).apply { requestFocus(); setText("Ramipril") }
        // Typing a name fills search_results; the first result row is picked.
        runUntil { search.findViewById<RecyclerView>(R.id.search_results).getChildAt(0) }.performClick()
        // Ramipril added beside ibuprofen must bring the interaction warning back.
        details.rowsWith(warning)

        // Delivers a rename result by hand with request code 9211 and the entered name extra; the
        // toolbar title must then follow it.
        fragment.onActivityResult(9211, Activity.RESULT_OK, Intent().putExtra("ENTERED_NAME_EXTRA", "Blutdruck"))
        runUntil { details.findViewById<Toolbar>(R.id.toolbar).title == "Blutdruck" }

        // A new host shows the history, which must list the renamed check with its current two
        // drugs in the subtitle.
        val history = InteractionHistoryFragment()
        host().showing(history)
        val row = runUntil { history.view?.findViewById<RecyclerView>(R.id.uiInteractionsHistoryRecycler)?.getChildAt(0) }
        assertEquals("Blutdruck", row.findViewById<android.widget.TextView>(R.id.title).text.toString())
        assertTrue("Ibuprofen AL 400 mg Filmtabletten, Ramipril HEXAL 5 mg Tabletten" in row.findViewById<android.widget.TextView>(R.id.subtitle).text)
        // Delete asks for confirmation; after the positive button the empty view must show.
        row.findViewById<View>(R.id.delete_layout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        runUntil { history.requireView().findViewById<View>(R.id.uiNoInteractionsView).isShown }
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-land-xhdpi")
    fun onATabletTheNameHeaderRenamesTheCheck() {
        // Under the tablet qualifiers the details come up inside the check fragment, not as a
        // separate activity.
        val check = InteractionCheckFragment()
        host().showing(check)
        check.onTermsAndConditionsAccepted()
        check.onItemsReturned(listOf(ramipril()))
        val details = runUntil { check.childFragmentManager.fragments.filterIsInstance<InteractionDetailsFragment>().firstOrNull()?.view }
        val list = details.findViewById<RecyclerView>(R.id.uiInteractionDetailsRecyler)
        // The first row is the name header; tapping it opens EditNameDialogFragment, found by its
        // class-name tag.
        runUntil { list.getChildAt(0) }.performClick()

        val dialog = runUntil { (check.childFragmentManager.findFragmentByTag(EditNameDialogFragment::class.java.name) as? EditNameDialogFragment)?.dialog }
        dialog.findViewById<EditText>(R.id.check_name_edit).setText("Blutdruck")
        dialog.findViewById<View>(R.id.save_button).performClick()
        list.rowWith("Blutdruck")
    }
}
