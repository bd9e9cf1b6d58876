/*
 * Runs the reminders screen on a PharmacySearchHelpActivity used only as a host, and follows one
 * user path through it. A stored reminder appears as a row. The new-reminder button first shows a
 * legal info dialog, and accepting it opens the drug search. The item that comes back from the
 * search then starts the reminder details activity.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.launch
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.runUntil
import norlator.mobile.wub.de.apothekeelixier.shownTexts
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.search.DrugSearchFragment
import norlator.mobile.wub.de.apothekeelixier.ui.pharmacysearchhelp.PharmacySearchHelpActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RemindersFragmentTest {

    @Test
    fun theScreenListsTheRemindersAndANewOneStartsAfterTheLegalInfoWithTheSearchThenTheForm() {
        // The reminder is stored before the screen starts, so the list's first load already
        // contains it.
        storeMorningReminder(RuntimeEnvironment.getApplication(), "Vitamin D", 1.0)
        val activity = launch(PharmacySearchHelpActivity::class.java)
        val reminders = RemindersFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, reminders).commitNow()
        // The list fills after the commit, so runUntil repeats until its first row exists and then
        // gives that row.
        val row = runUntil { reminders.view?.findViewById<RecyclerView>(R.id.uiRemindersList)?.getChildAt(0) }
        assertTrue("Vitamin D" in shownTexts(row))

        reminders.onCreateNewReminderPressed()
        // The legal info is the latest dialog shown. Only its positive button lets the flow go on
        // to the search.
        val legalInfo = ShadowDialog.getLatestDialog() as AlertDialog
        legalInfo.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The search is found by its tag, which is its class name.
        runUntil { activity.supportFragmentManager.findFragmentByTag(DrugSearchFragment::class.java.name) }

        // Calling onItemsReturned directly plays the part of the search returning its pick. The
        // next activity started must then be the details screen.
        reminders.onItemsReturned(listOf(Item("Magnesium")))
        assertEquals(ReminderDetailsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
