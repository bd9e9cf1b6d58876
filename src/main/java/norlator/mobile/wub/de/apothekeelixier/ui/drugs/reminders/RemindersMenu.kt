/*
 * Shared menu behaviour for reminder screens. It shows the add item only when the implementer
 * overrides shouldDisplayAdd, and the day planner item when the view model allows it.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders

import android.view.Menu
import android.view.MenuInflater
import mobile.wub.de.SertuernerApothekeEverswinkel.R

interface RemindersMenu {

    val shouldDisplayAdd: Boolean get() = false

    fun inflate(menu: Menu, inflater: MenuInflater) =
            inflater.inflate(R.menu.reminders_menu, menu)

    fun onPrepareMenu(menu: Menu, viewModel: RemindersRootViewModel) {
        menu.findItem(R.id.new_reminder)?.isVisible = shouldDisplayAdd
        // A null value hides the day planner.
        menu.findItem(R.id.day_planner)?.isVisible = viewModel.showDayPlanner.value ?: false
    }
}
