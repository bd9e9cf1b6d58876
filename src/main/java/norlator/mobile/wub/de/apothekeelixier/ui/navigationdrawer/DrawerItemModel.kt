package norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * One drawer entry: its name (also its identifier), its icon (0 for none) and its sub-entries. An
 * entry with sub-entries expands instead of being selected; disabled entries are left out.
 */
data class DrawerItemModel(
    @StringRes val nameRes: Int,
    @DrawableRes val iconRes: Int = 0,
    val subItems: List<DrawerItemModel> = emptyList(),
    val enabled: Boolean = true
) {

    val expandable: Boolean get() = subItems.isNotEmpty()

    val selectable: Boolean get() = !expandable
}
