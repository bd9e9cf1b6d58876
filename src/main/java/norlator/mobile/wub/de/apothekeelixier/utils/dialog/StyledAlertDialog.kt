package norlator.mobile.wub.de.apothekeelixier.utils.dialog

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AlertDialog
import norlator.mobile.wub.de.apothekeelixier.utils.DialogUtils

/** An alert dialog builder in the app's dialog style; the other names here are the same builder. */
fun Context.styledAlertDialog(): AlertDialog.Builder = DialogUtils.DialogFactory(this)

fun Activity.styledAlertDialogBuilder(): AlertDialog.Builder = styledAlertDialog()

fun Activity.styledDialogBuilder(): AlertDialog.Builder = styledAlertDialog()

fun Activity.alertDialogBuilder(): AlertDialog.Builder = styledAlertDialog()

fun createAlertDialogBuilder(context: Context): AlertDialog.Builder = context.styledAlertDialog()

@JvmName("createAlertDialogBuilderFor")
fun Activity.createAlertDialogBuilder(): AlertDialog.Builder = styledAlertDialog()

fun createDialogBuilder(activity: Activity): AlertDialog.Builder = activity.styledAlertDialog()

@JvmName("createDialogBuilderFor")
fun Activity.createDialogBuilder(): AlertDialog.Builder = styledAlertDialog()

