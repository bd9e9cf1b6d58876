package norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.settings

import androidx.appcompat.app.AppCompatActivity
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import javax.inject.Inject

/** Opens the settings and their pages (user data, backup, tracking, app lock, legal texts, about) on the main screen. */
class SettingsNavigation @Inject constructor(private val activity: AppCompatActivity) {

    /** The settings screens (MasterSettingsFragment) are not in the build yet: each counts as not available. */
    @Suppress("UNUSED_PARAMETER")
    fun navigate(navigation: AppNavigation): Boolean = false

    /** The user's own data, asked for when a callback needs the phone number. */
    @Suppress("UNUSED_PARAMETER")
    fun openUserProfile(requestPhone: Boolean): Boolean = navigate(AppNavigation.SETTINGS_MY_DATA)

    companion object {
        fun supportedNavigations(): Collection<AppNavigation> = listOf(
            AppNavigation.SETTINGS,
            AppNavigation.SETTINGS_FEEDBACK,
            AppNavigation.SETTINGS_DATA_SAVE,
            AppNavigation.SETTINGS_MY_DATA,
            AppNavigation.SETTINGS_RESELECT_APO,
            AppNavigation.SETTINGS_DATA_USAGE,
            AppNavigation.SETTINGS_PIN,
            AppNavigation.PRIVACY,
            AppNavigation.IMPRINT,
            AppNavigation.ABOUT,
            AppNavigation.DEVELOPER
        )
    }
}
