/*
 * Records in the app preferences whether the no-reservation notice has been shown.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.appdialogs.usecase

import android.app.Application
import android.content.Context
import javax.inject.Inject

/** Remembers whether the "pharmacy takes no reservations" notice was shown. */
class SetNoReservationDialogShownUseCase @Inject constructor(private val application: Application) {

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background.
     */
    fun execute(shown: Boolean) {
        application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_SHOWN, shown)
            .apply()
    }

    companion object {
        /**
         * Whatever reads this flag must use the same file name and key, or it will see the
         * default.
         */
        private const val PREFERENCES_NAME = "pharmacy_dialogs"
        private const val KEY_SHOWN = "no_reservation_dialog_shown"
    }
}
