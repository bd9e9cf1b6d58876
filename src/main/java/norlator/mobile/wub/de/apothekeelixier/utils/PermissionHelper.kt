/*
 * Wraps the Dexter library so callers can request runtime permissions with a snackbar fallback.
 * Each request first picks a listener: the caller's own, or else a Dexter snackbar on the given
 * parent view that shows the message and a go-to-settings button when a permission is denied. It
 * then starts Dexter's check against the activity. Single-permission requests come both as an
 * Activity extension and as a plain method with its own JVM name.
 */
package norlator.mobile.wub.de.apothekeelixier.utils

import android.app.Activity
import android.view.ViewGroup
import com.karumi.dexter.Dexter
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.karumi.dexter.listener.multi.SnackbarOnAnyDeniedMultiplePermissionsListener
import com.karumi.dexter.listener.single.PermissionListener
import com.karumi.dexter.listener.single.SnackbarOnDeniedPermissionListener
import mobile.wub.de.SertuernerApothekeEverswinkel.R

object PermissionHelper {

    /** The helper itself, for callers that reach it as an instance. */
    val instance: PermissionHelper
        get() = this

    /**
     * Elvis choice: a non-null caller listener replaces the snackbar completely, so the snackbar
     * is built only when listener is null.
     */
    private fun multiSnackbarListener(
        group: ViewGroup,
        message: String,
        listener: MultiplePermissionsListener?
    ) = listener ?: SnackbarOnAnyDeniedMultiplePermissionsListener
        .Builder.with(group, message)
        .withOpenSettingsButton(group.resources.getString(R.string.go_to_settings_text))
        .build()

    private fun singleSnackbarListener(
        group: ViewGroup,
        message: String,
        listener: PermissionListener?
    ) = listener ?: SnackbarOnDeniedPermissionListener
        .Builder.with(group, message)
        .withOpenSettingsButton(group.resources.getString(R.string.go_to_settings_text))
        .build()

    fun requestPermissions(
        activity: Activity,
        parent: ViewGroup,
        message: String,
        listener: MultiplePermissionsListener,
        vararg permissionStrings: String
    ) {
        // The spread operator passes the vararg array through unchanged; Dexter reports the result
        // for all the requested permissions to one listener.
        Dexter.withActivity(activity)
            .withPermissions(*permissionStrings)
            .withListener(multiSnackbarListener(parent, message, listener))
            .check()
    }

    /**
     * Because this extension is declared inside the object, Kotlin code can call it only with
     * PermissionHelper in scope, for example within with(PermissionHelper).
     */
    fun Activity.requestSinglePermission(
        parent: ViewGroup,
        permissionString: String,
        message: String,
        listener: PermissionListener?
    ) {
        // Here this is the receiving Activity, not PermissionHelper.
        Dexter.withActivity(this)
            .withPermission(permissionString)
            .withListener(singleSnackbarListener(parent, message, listener))
            .check()
    }

    /** [requestSinglePermission] with the activity as the first argument. */
    @JvmName("requestSinglePermissionFor")
    fun requestSinglePermission(
        activity: Activity,
        parent: ViewGroup,
        permissionString: String,
        message: String,
        listener: PermissionListener?
    ) = activity.requestSinglePermission(parent, permissionString, message, listener)
}
