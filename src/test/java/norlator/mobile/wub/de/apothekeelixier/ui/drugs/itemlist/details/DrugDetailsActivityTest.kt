/*
 * Opens the drug details activity for an item whose drug carries given details, then checks the
 * metadata fields. The vendor must show with its markup tags removed, the active ingredients as a
 * bullet line that leaves out an empty ingredient, selling state 3 as the prescription label, and
 * the leaflet's first heading. A second drug with distribution state 2 and no leaflet must show
 * the discontinued text and hide the limitation row.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.details

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.launch
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.api.ProductLeaflet
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Drug
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.DrugDetails
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class DrugDetailsActivityTest {

    /**
     * Builds the launch intent with the leaflet view of the item and the two flags, then idles the
     * main looper so the screen has bound the drug before the caller reads it.
     */
    private fun open(details: DrugDetails): Activity {
        val item = Item().apply { setDrug(Drug("01580241", "Ibuprofen AL 400 mg", details = details)) }
        val intent = Intent(RuntimeEnvironment.getApplication(), DrugDetailsActivity::class.java)
            .putExtra("KEY_ITEM", ItemDetailsView.Leaflet(item))
            .putExtra("KEY_FORCE_SHOW_NOTE", false)
            .putExtra("KEY_DRUG_FREE_TEXT_EDIT", true)
        return launch(DrugDetailsActivity::class.java, intent).also {
            ShadowLooper.idleMainLooper()
        }
    }

    /**
     * Returns a view's text only while it is VISIBLE, so null means the view is invisible or gone.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else null }

    @Test
    fun showsTheLeafletMetadataOrTheDistributionState() {
        val screen = open(DrugDetails(
            sellingState = DrugDetails.SellingState(3, "verschreibungspflichtig"),
            vendor = listOf("<b>Aliud</b> Pharma"),
            activeIngredients = listOf(DrugDetails.Ingredient("Ibuprofen", "400 mg"), DrugDetails.Ingredient()),
            productLeaflet = listOf(ProductLeaflet("Anwendung", listOf(ProductLeaflet.Section("Dosierung", "1 Tablette"))))
        ))

        assertEquals("Aliud Pharma", screen.text(R.id.uiDrugDetailsVendorValue))
        assertEquals("• Ibuprofen 400 mg", screen.text(R.id.uiDrugDetailsActiveIngredientsValue))
        // Selling state 3 must show as the prescription label.
        assertEquals(screen.getString(R.string.drug_details_salestate_prescription), screen.text(R.id.uiDrugDetailsLimitation))
        assertEquals("Anwendung", screen.text(R.id.heading_title))

        // One app start a test (the app sets Picasso's singleton): the second drug opens in the same app.
        val withoutLeaflet = open(DrugDetails(distributionState = DrugDetails.DistributionState(2)))

        // Distribution state 2 with no leaflet must show the discontinued text in place of the
        // leaflet.
        assertEquals(withoutLeaflet.getString(R.string.drug_discontinued_description), withoutLeaflet.text(R.id.drug_details_no_leaflet))
        // With no selling state given, the limitation row must be hidden.
        assertEquals(null, withoutLeaflet.text(R.id.uiDrugDetailsLimitation))
    }
}
