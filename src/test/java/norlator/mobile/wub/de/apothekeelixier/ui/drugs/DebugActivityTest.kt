/*
 * Launches the debug screen, enters a PZN and presses the hundred-copies button, then reads the
 * favourite items straight from the database. It expects one hundred items with distinct PZNs that
 * all share the drug name of the entered PZN, so the copies differ in PZN only.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs

import android.view.View
import android.widget.EditText
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.StandInServer
import norlator.mobile.wub.de.apothekeelixier.dagger.database.AppDatabaseHelper
import norlator.mobile.wub.de.apothekeelixier.launch
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Drug
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.DrugDetails
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Photo
import norlator.mobile.wub.de.apothekeelixier.modules.drug.persistence.ItemStore
import norlator.mobile.wub.de.apothekeelixier.runUntil
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.LoadingLayout
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DebugActivityTest {

    @get:Rule
    val server = StandInServer()

    @Test
    fun aHundredCopiesOfTheDrugWithOtherPznsGoIntoMyList() {
        val screen = launch(DebugActivity::class.java)
        screen.findViewById<EditText>(R.id.debug_pzn_edit).setText("01580241")
        screen.findViewById<View>(R.id.debug_100_btn).performClick()
        // The database is read only after the loading overlay of the screen is gone.
        runUntil { !screen.findViewById<LoadingLayout>(R.id.debug_loading_layout).isLoadingVisible }

        // A new helper and ItemStore built over the item, drug, details and photo DAOs read what
        // the screen wrote.
        val items = AppDatabaseHelper(RuntimeEnvironment.getApplication()).let {
            ItemStore(it.getDao(Item::class.java), it.getDao(Drug::class.java), it.getDao(DrugDetails::class.java), it.getDao(Photo::class.java))
        }.getFavouriteItems()
        // drug is forced non-null, so every favourite returned here must carry a drug.
        assertEquals(100, items.map { it.drug!!.pzn }.distinct().size)
        assertEquals(setOf("Ibuprofen AL 400 mg Filmtabletten"), items.map { it.drug!!.name }.toSet())
    }
}
