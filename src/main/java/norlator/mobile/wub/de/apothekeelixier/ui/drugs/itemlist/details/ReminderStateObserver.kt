package norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.details

import androidx.lifecycle.Observer

/**
 * Once a reminder is pending for the drug, opens the reminders screen; before, the legal notice of reminders is shown
 * until it is accepted (OK), as the reminders screen does.
 */
class ReminderStateObserver(
    private val viewModel: DrugDetailsViewModel,
    private val fragment: DrugDetailsFragment
) : Observer<Unit> {

    override fun onChanged(value: Unit?) {
        if (viewModel.isReminderLegalInfoAccepted()) {
            viewModel.openReminders()
        } else {
            fragment.reminderLegalInfoScreen.showLegalInfoDialog {
                viewModel.acceptReminderLegalInfo()
                viewModel.openReminders()
            }
        }
    }
}
