/*
 * Shows one photo, given by a Uri, in a full-screen dialog with a zoomable PhotoView. newInstance
 * stores the Uri in the fragment arguments under "PHOTO_FILE", and photoUri reads it back through
 * the same key, so the two strings must match. Tapping the toolbar's navigation icon dismisses the
 * dialog.
 */
package norlator.mobile.wub.de.apothekeelixier.ui

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import com.github.chrisbanes.photoview.PhotoView
import com.squareup.picasso.Picasso
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseDialogFragment
import norlator.mobile.wub.de.apothekeelixier.commons.argument
import norlator.mobile.wub.de.apothekeelixier.commons.withArguments
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class PhotoDialogFragment : BaseDialogFragment() {

    companion object {
        fun newInstance(uri: Uri) =
            PhotoDialogFragment().apply {
                withArguments("PHOTO_FILE" to uri)
            }
    }

    val photoUri by argument<Uri>("PHOTO_FILE")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_photo_dialog, container, false)
    }

    override fun getTheme(): Int {
        return R.style.AppTheme_NoActionBar_FullScreen
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Toolbar>(R.id.toolbar).let { toolbar ->
            toolbar.setNavigationOnClickListener {
                dismiss()
            }
        }

        // Picasso loads the image asynchronously into the PhotoView from the inflated layout, so
        // the photo may appear after the view is already shown.
        Picasso.get().load(photoUri).into(requireView().findViewById<PhotoView>(R.id.photo_view))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
