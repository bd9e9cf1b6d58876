/*
 * Checks MigrationProgressDialog, which OnboardingActivity shows while the drug-data migration
 * runs, once per app. The first test stores two drug items, one with a PZN the server knows and
 * one with a PZN it does not. It waits for the dialog to close and expects the known drug to have
 * its name filled in and the unknown one turned into a free-text note. A second onboarding start
 * then shows no dialog. The second test stops the screen while the dialog is up and expects the
 * dialog gone and migrationDone set.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.widgets

import com.j256.ormlite.dao.Dao
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.StandInServer
import norlator.mobile.wub.de.apothekeelixier.dagger.database.AppDatabaseHelper
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Drug
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.onboarding.OnboardingActivity
import norlator.mobile.wub.de.apothekeelixier.runUntil
import norlator.mobile.wub.de.apothekeelixier.utils.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MigrationProgressDialogTest {

    @get:Rule
    val server = StandInServer()

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun theDrugDataMigrationRunsOnceOverTheNextScreenAndTurnsDrugsTheServerNoLongerKnowsIntoNotes() {
        val helper = AppDatabaseHelper(app)
        val items: Dao<Item, Long> = helper.getDao(Item::class.java)
        val drugs: Dao<Drug, String> = helper.getDao(Drug::class.java)
        // Each PZN gets a stored Drug and a DRUG item that points at it.
        listOf("01580241", "09999999").forEach { pzn ->
            val drug = Drug(pzn).also { drugs.create(it) }
            items.create(Item(itemType = Item.ItemType.DRUG).apply { setDrug(drug) })
        }
        val tag = MigrationProgressDialog::class.java.simpleName

        // the app's first start: the next screen runs the migration
        val screen = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        // The dialog is present right after setup, while the migration runs.
        assertNotNull(screen.supportFragmentManager.findFragmentByTag(tag))
        // The dialog's removal marks the end of the migration.
        runUntil { screen.supportFragmentManager.findFragmentByTag(tag) == null }
        // Sorting by id makes known the first item created, 01580241, and gone the second,
        // 09999999.
        val (known, gone) = items.queryForAll().sortedBy { it._id }
        assertEquals("Ibuprofen AL 400 mg Filmtabletten", drugs.queryForId(known.getDrug()!!.pzn).name)
        assertEquals(Item.ItemType.FREETEXT, gone.itemType)
        // The note is the migration_freetext_pzn string formatted with the PZN that was lost.
        assertEquals(app.getString(R.string.migration_freetext_pzn, "09999999"), gone.freetext)

        // A second start finds the migration done and shows no dialog.
        assertNull(Robolectric.buildActivity(OnboardingActivity::class.java).setup().get().supportFragmentManager.findFragmentByTag(tag))
    }

    @Test
    fun aMigrationThatEndsWhileThePersonHasLeftTheAppClosesItsDialog() {
        val tag = MigrationProgressDialog::class.java.simpleName
        val screen = Robolectric.buildActivity(OnboardingActivity::class.java).setup()
        assertNotNull(screen.get().supportFragmentManager.findFragmentByTag(tag))
        // Paused and stopped while the migration runs, as when the person leaves the app.
        screen.pause().stop()
        runUntil { screen.get().supportFragmentManager.findFragmentByTag(tag) == null }
        // The migration still finishes in the background and records itself as done.
        assertTrue(AppPreferences(app).migrationDone)
    }
}
