/*
 * Sealed, so a when over these events can cover every case; data classes carry what the prompt
 * shows, and the objects carry nothing.
 */
package norlator.mobile.wub.de.apothekeelixier.domain.main.events

/** Prompts the main screen shows over the current screen. */
sealed class MainEvent {

    data class ShowConfirmDialog(val message: String) : MainEvent()

    data class ShowChangePharmacyConfirm(val pharmacyId: String) : MainEvent()

    data class ShowChangePharmacy(val pharmacyName: String, val pharmacyId: String) : MainEvent()

    data class ShowReminderUpdate(val count: Int, val total: Int) : MainEvent()

    object ShowSecuritySetup : MainEvent()

    object ShowDataUsage : MainEvent()

    object ShowOnboarding : MainEvent()

    object CloseDialog : MainEvent()
}
