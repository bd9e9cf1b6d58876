/*
 * Tests the medication-plan screen. MedicationPlanScreen.showItems adds MedPlanFragment under the
 * tag "MedicationPlanScreen", and planView looks it up by that tag. Pressing add stores the items
 * and starts an activity whose navigation extra names the my-drugs host. Showing an item with the
 * same PZN again must mark it as already on the list and leave add disabled.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.medplan

import android.widget.TextView
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.launch
import norlator.mobile.wub.de.apothekeelixier.runUntil
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Drug
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.ui.ar.MedicationPlanScreen
import norlator.mobile.wub.de.apothekeelixier.ui.pharmacysearchhelp.PharmacySearchHelpActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MedPlanFragmentTest {

    /**
     * JUnit creates a new test instance for each test, so each test gets a freshly launched
     * activity.
     */
    private val activity = launch(PharmacySearchHelpActivity::class.java)

    @Test
    fun addingThePlanPutsItsItemsOnMyListAndOpensTheList() {
        val item = Item().apply { setDrug(Drug("01234567", "Aspirin")) }
        MedicationPlanScreen(activity).showItems(listOf(item))
        // Waits until the fragment's view exists and its add button is enabled, then returns that
        // button.
        val add = runUntil { planView()?.findViewById<TextView>(R.id.uiMedPlanAddItems)?.takeIf { it.isEnabled } }
        assertFalse(planView()!!.findViewById<TextView>(R.id.uiMedPlanItemOnList).isShown)

        add.performClick()
        val opened = runUntil { shadowOf(activity).nextStartedActivity }
        assertEquals(activity.getString(R.string.uri_host_mydrugs), opened.getStringExtra("NAVIGATION_INTENT_EXTRA"))

        // shown again, the stored item is marked and there is nothing left to add
        MedicationPlanScreen(activity).showItems(listOf(Item().apply { setDrug(Drug("01234567", "Aspirin")) }))
        // A new Item with the same PZN is enough to be recognised as stored; the mark comes from
        // what was saved, not from the earlier object.
        val mark = runUntil { planView()?.findViewById<TextView>(R.id.uiMedPlanItemOnList)?.takeIf { it.isShown } }
        assertTrue(mark.isShown)
        assertFalse(planView()!!.findViewById<TextView>(R.id.uiMedPlanAddItems).isEnabled)
    }

    /**
     * Null while the fragment or its view is missing, which lets the runUntil calls poll until it
     * appears.
     */
    private fun planView() = (activity.supportFragmentManager.findFragmentByTag("MedicationPlanScreen") as MedPlanFragment?)?.view

}
