/*
 * Dialog with a photo button, a gallery button and a cancel button that dismisses it. Callers
 * assign the two click listeners, which are wired to the buttons when the view is created. The
 * dialog itself removes the title bar and gives its window a custom background.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs

import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseDialogFragment

class PictureSelectDialog : BaseDialogFragment(mobile.wub.de.SertuernerApothekeEverswinkel.R.layout.dialog_picture_select) {

    /**
     * Read only once, in onViewCreated, so it must be set before the dialog's view is created;
     * later assignments do not reach the button.
     */
    var photoClickListener: View.OnClickListener? = null

    var galleryClickListener: View.OnClickListener? = null

    override fun onStart() {
        super.onStart()
        // Only API 21 and above get the custom background; older versions keep the default dialog
        // background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val dialog: Dialog? = this.dialog
            // Both the dialog and its window are nullable here, so each is checked before the
            // background is set.
            if (dialog != null) {
                val window: Window? = dialog.window
                if (window != null) {
                    window.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), mobile.wub.de.SertuernerApothekeEverswinkel.R.drawable.dialog_rect))
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.btn_cancel).setOnClickListener { dismiss() }
        requireView().findViewById<FrameLayout>(R.id.btn_photo).setOnClickListener(photoClickListener)
        requireView().findViewById<FrameLayout>(R.id.btn_galery).setOnClickListener(galleryClickListener)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog: Dialog = super.onCreateDialog(savedInstanceState)
        // A window feature must be requested before the dialog's content is set, which is why this
        // happens right after creation.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }
}
