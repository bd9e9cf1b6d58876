package norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.settings

import androidx.appcompat.app.AppCompatActivity
import norlator.mobile.wub.de.apothekeelixier.ui.datatransfer.MasterSettingsFragment
import norlator.mobile.wub.de.apothekeelixier.ui.datatransfer.SettingsOption
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentReplacer
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import javax.inject.Inject

/** Opens the settings and their pages (user data, backup, tracking, app lock, legal texts, about) on the main screen. */
class SettingsNavigation @Inject constructor(private val activity: AppCompatActivity) {

    /** Shows the settings opened at the entry's page (the first page, user data, for SETTINGS itself). */
    fun navigate(navigation: AppNavigation): Boolean {
        val option = SettingsOption.values().firstOrNull { it.navigation == navigation } ?: SettingsOption.USER_DATA
        FragmentReplacer(activity.supportFragmentManager, MasterSettingsFragment.newInstance(option, false)).show()
        return true
    }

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
