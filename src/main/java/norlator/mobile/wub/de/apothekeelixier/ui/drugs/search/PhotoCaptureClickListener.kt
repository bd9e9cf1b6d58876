/*
 * Starts the camera from the picture dialog: once CAMERA permission is granted, photoManager
 * launches a capture under REQUEST_PHOTO_TAKE and the temp file's path is stored on the fragment,
 * where onActivityResult reads it.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.search

import android.Manifest
import android.view.View
import android.view.ViewGroup

import norlator.mobile.wub.de.apothekeelixier.ui.drugs.PictureSelectDialog
import norlator.mobile.wub.de.apothekeelixier.utils.PermissionCallback
import norlator.mobile.wub.de.apothekeelixier.utils.PermissionHelper

import mobile.wub.de.SertuernerApothekeEverswinkel.R

class PhotoCaptureClickListener(private val dialog: PictureSelectDialog,
                                private val fragment: DrugSearchFragment) : View.OnClickListener {

    override fun onClick(v: View) {
        with(PermissionHelper.instance) {
            with(dialog) {
                requestSinglePermission(requireActivity(), view as ViewGroup, Manifest.permission.CAMERA,
                        getString(R.string.permission_camera), PermissionCallback {
                    val tmpFile = fragment.photoManager.dispatchTakePictureIntent(DrugSearchFragment.REQUEST_PHOTO_TAKE)
                    fragment.tempPhotoPath = tmpFile.absolutePath
                })
            }
        }
        // The grant callback uses only the fragment, not the dialog, which is dismissed right
        // after the permission request is made.
        dialog.dismiss()
    }
}
