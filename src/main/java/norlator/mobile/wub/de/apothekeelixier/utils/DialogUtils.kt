package norlator.mobile.wub.de.apothekeelixier.utils

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AlertDialog
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/** Alert dialogs in the app's dialog style. */
object DialogUtils {

    @JvmStatic
    fun dialogFactory(activity: Activity): DialogFactory = DialogFactory(activity)

    /** An [AlertDialog.Builder] with the app's alert dialog theme. */
    class DialogFactory(context: Context) : AlertDialog.Builder(context, R.style.AppAlertDialogTheme) {

        companion object {
            @JvmStatic
            fun createBuilder(context: Context): AlertDialog.Builder = DialogFactory(context)

            @JvmStatic
            fun create(context: Context): AlertDialog.Builder = DialogFactory(context)

            @JvmStatic
            fun createAlertDialogBuilder(context: Context): AlertDialog.Builder = DialogFactory(context)
        }
    }
}
