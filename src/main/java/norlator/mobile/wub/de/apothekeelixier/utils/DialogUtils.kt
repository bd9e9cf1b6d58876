package norlator.mobile.wub.de.apothekeelixier.utils

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AlertDialog
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/** Alert dialogs in the app's dialog style. */
object DialogUtils {

    /** An [AlertDialog.Builder] with the app's alert dialog theme. */
    class DialogFactory(context: Context) : AlertDialog.Builder(context, R.style.AppAlertDialogTheme)
}
