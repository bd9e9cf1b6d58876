package norlator.mobile.wub.de.apothekeelixier.ui.base

import androidx.annotation.LayoutRes
import androidx.annotation.StyleRes

/** A [BaseDialogFragment] whose dialog takes its own theme, set with [setDialogStyle] before the dialog is made. */
abstract class BaseStyledDialogFragment(@LayoutRes layoutRes: Int) : BaseDialogFragment(layoutRes) {

    /** The theme of the dialog, without a title. */
    fun setDialogStyle(@StyleRes style: Int) {
        setStyle(STYLE_NO_TITLE, style)
    }
}
