/*
 * Keeps one flag in a private SharedPreferences file. It is false until accept is called and then
 * stays true.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.leaflets.business

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import javax.inject.Inject

/** Whether the user accepted the terms of the leaflet search. */
class LeafletTermsStore @Inject constructor(application: Application) {

    private val preferences: SharedPreferences =
        application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun isAccepted(): Boolean = preferences.getBoolean(KEY_ACCEPTED, false)

    fun accept() = preferences.edit().putBoolean(KEY_ACCEPTED, true).apply()

    companion object {
        // This file is separate from the one for the interaction-check terms, so accepting one set
        // of terms does not accept the other.
        private const val PREFERENCES_NAME = "leaflets"
        private const val KEY_ACCEPTED = "terms_accepted"
    }
}
