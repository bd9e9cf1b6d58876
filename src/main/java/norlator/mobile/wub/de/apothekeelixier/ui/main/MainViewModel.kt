/*
 * Publishes the chosen pharmacy and shows queued prompts over the main screen, one after another.
 * refresh reads the first pharmacy emission and may queue the data-usage prompt. queuePrompt and
 * promptShown hold a new prompt back while one is out, and the screen's close callbacks call
 * showNextPrompt to move on. All work is added to one CompositeDisposable, which onCleared
 * disposes.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.main

import android.app.Activity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.disposables.CompositeDisposable
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.domain.main.events.MainEvent
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.business.PharmacyManager
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyDetails
import norlator.mobile.wub.de.apothekeelixier.services.tracking.business.TrackingManager
import norlator.mobile.wub.de.apothekeelixier.ui.commons.LiveEvent
import norlator.mobile.wub.de.apothekeelixier.utils.rx.ErrorConsumer
import javax.inject.Inject

/**
 * The main screen: the chosen pharmacy (each refresh hands it out again, so the screen restores its
 * navigation), and the prompts to show over it one after the other.
 */
class MainViewModel @Inject constructor(
    private val pharmacyManager: PharmacyManager,
    private val trackingManager: TrackingManager
) : ViewModel() {

    private val pharmacyDetails = MutableLiveData<PharmacyDetails>()

    private val events = LiveEvent<MainEvent>()

    /** Prompts waiting until the one shown is closed. */
    private val pendingPrompts = ArrayDeque<MainEvent>()

    private var promptShown = false

    private val disposables = CompositeDisposable()

    fun pharmacyDetails(): LiveData<PharmacyDetails> = pharmacyDetails

    fun events(): LiveData<MainEvent> = events

    fun refresh() {
        disposables.add(pharmacyManager.getPharmacy()
            .firstOrError()
            .applySchedulers()
            .subscribe({ details ->
                pharmacyDetails.value = details
                // The prompt is queued only while tracking is on and consent has not been asked
                // yet. queuePrompt drops a copy that is still waiting, but not one that is already
                // shown.
                if (details.appConfig.tracking.enabled && !trackingManager.isConsentAsked()) {
                    queuePrompt(MainEvent.ShowDataUsage)
                }
            }, ErrorConsumer("Could not load the pharmacy")))
    }

    fun acceptDataUsage(activity: Activity) {
        // If this fails, the prompt stays counted as shown, and the queue moves on only when
        // another close callback comes.
        disposables.add(trackingManager.setEnabled(true, activity)
            .applySchedulers()
            .subscribe({ closePrompt() }, ErrorConsumer("Could not enable tracking")))
    }

    fun declineDataUsage() {
        disposables.add(trackingManager.setEnabled(false, null)
            .applySchedulers()
            .subscribe({ showNextPrompt() }, ErrorConsumer("Could not disable tracking")))
    }

    fun onReminderUpdateClosed() = showNextPrompt()

    fun onChangePharmacyShown() = showNextPrompt()

    fun onChangePharmacyConfirmShown() = showNextPrompt()

    fun onConfirmDialogClosed() = showNextPrompt()

    fun onSecuritySetupAnswered() = showNextPrompt()

    override fun onCleared() {
        disposables.dispose()
    }

    private fun queuePrompt(prompt: MainEvent) {
        if (pendingPrompts.contains(prompt)) return
        pendingPrompts.addLast(prompt)
        // While a prompt is out, the new one waits until a close callback reaches showNextPrompt.
        if (!promptShown) showNextPrompt()
    }

    /** The dialog of the answered prompt is closed by the screen; this one is closed here. */
    private fun closePrompt() {
        events.value = MainEvent.CloseDialog
        showNextPrompt()
    }

    private fun showNextPrompt() {
        // Take a queue of A then B. The first call emits A and the next emits B. The third finds
        // nothing, sets promptShown to false and emits nothing, so the next queued prompt is shown
        // at once.
        val next = pendingPrompts.removeFirstOrNull()
        promptShown = next != null
        if (next != null) events.value = next
    }
}
