/*
 * Stores a morning reminder of two tablets, then opens the day plan as a dialog over a host
 * activity. The test checks both lists the dialog shows: the drug list naming the reminder, and
 * the half-hour plan placing its dose.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.dayplan

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.launch
import norlator.mobile.wub.de.apothekeelixier.runUntil
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.storeMorningReminder
import norlator.mobile.wub.de.apothekeelixier.ui.pharmacysearchhelp.PharmacySearchHelpActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DayPlanFragmentTest {

    @Test
    fun theDayPlanShowsEachReminderWithItsDoseAtItsHour() {
        storeMorningReminder(RuntimeEnvironment.getApplication(), "Vitamin D", 2.0)
        val activity = launch(PharmacySearchHelpActivity::class.java)
        // DialogFragment.show commits asynchronously, so the fragment's view is only read through
        // runUntil below.
        val fragment = DayPlanFragment().also { it.show(activity.supportFragmentManager, "dayplan") }

        val reminderRow = runUntil { fragment.view?.findViewById<RecyclerView>(R.id.uiWeekPlannerDrugRecycler)?.getChildAt(0) }
        assertEquals("Vitamin D", reminderRow.findViewById<TextView>(R.id.title).text.toString())
        val plan = fragment.requireView().findViewById<RecyclerView>(R.id.uiWeekPlannerRecycler)
        // 8:00 starts at half hour 16: sixteen empty cells, then the two-cell dose
        val slot = runUntil { plan.findViewHolderForAdapterPosition(16) }
        // The stored Double prints as 2.0, followed by the reminder's unit.
        assertEquals("2.0 Tabletten", slot.itemView.findViewById<TextView>(R.id.uiDayPlanDosage).text.toString())
        // A day has 48 half hours, and the dose's two cells count as a single item, so the plan
        // has 48 - 2 + 1 = 47 positions.
        assertEquals(48 - 2 + 1, plan.adapter!!.itemCount)
    }
}
