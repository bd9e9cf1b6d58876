/*
 * Lists the settings entries in the order the settings list shows them. Each entry pairs a title
 * string with the navigation target MasterSettingsFragment reports on phones. Each constant's
 * ordinal is what arguments and saved state store, so reordering constants changes which option
 * those stored values select.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.datatransfer

import androidx.annotation.StringRes
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import mobile.wub.de.SertuernerApothekeEverswinkel.R

enum class SettingsOption(@StringRes val titleRes: Int, val navigation: AppNavigation) {
    USER_DATA(R.string.settings_my_data, AppNavigation.SETTINGS_MY_DATA),
    YOUR_PHARMACY(R.string.pharmacy_change_title, AppNavigation.SETTINGS_RESELECT_APO),
    EXPORT (R.string.settings_export, AppNavigation.SETTINGS_DATA_SAVE),
    SECURITY (R.string.new_nav_section_4_item_3_sub_6, AppNavigation.SETTINGS_PIN),
    TRACKING(R.string.settings_tracking, AppNavigation.SETTINGS_DATA_USAGE),
    PRIVACY(R.string.settings_privacy, AppNavigation.PRIVACY),
    IMPRINT(R.string.settings_imprint, AppNavigation.IMPRINT),
    FEEDBACK(R.string.new_nav_section_4_item_3_sub_1, AppNavigation.SETTINGS_FEEDBACK),
    ABOUT(R.string.new_nav_section_about, AppNavigation.ABOUT),
    DEVELOPER(R.string.settings_developer_option, AppNavigation.DEVELOPER);

    companion object {
        fun fromOrdinal(ordinal: Int): SettingsOption {
            // No range check, so any ordinal outside 0..9, for example -1, throws
            // ArrayIndexOutOfBoundsException.
            return values()[ordinal]
        }
    }
}
