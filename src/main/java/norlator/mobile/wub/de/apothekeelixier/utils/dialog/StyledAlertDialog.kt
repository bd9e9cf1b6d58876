package norlator.mobile.wub.de.apothekeelixier.utils.dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog
import norlator.mobile.wub.de.apothekeelixier.utils.DialogUtils

/** An alert dialog builder in the app's dialog style. */
fun Context.styledAlertDialog(): AlertDialog.Builder = DialogUtils.DialogFactory(this)
