package norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.details

import androidx.lifecycle.Observer

/** Once a reminder is pending for the drug, shows the legal notice of reminders; OK opens the reminders screen. */
class ReminderStateObserver(
    private val viewModel: DrugDetailsViewModel,
    private val fragment: DrugDetailsFragment
) : Observer<Unit> {

    override fun onChanged(value: Unit?) {
        fragment.reminderLegalInfoScreen.showLegalInfoDialog { viewModel.openReminders() }
    }
}
