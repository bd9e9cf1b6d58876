package norlator.mobile.wub.de.apothekeelixier.ui.datatransfer

/** One row of the settings list: its option, and whether it is the one shown. */
data class SettingsItem(val option: SettingsOption, val isSelected: Boolean)
