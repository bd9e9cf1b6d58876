/*
 * Shows a picture from a PopOverView argument in a frameless dialog, either as a plain ImageView
 * inside a RelativeLayout or as a pinch-zoomable TouchImageView. The model is stored in the
 * fragment arguments by Factory.create, and every sizing and styling getter below reads it again
 * on each access. onCreate picks the dialog style, and onCreateView prepares the window and builds
 * the image view. onStart then sets the window to the scaled image bounds and, for modal popovers,
 * adds a close button. The view and the window both use the same size: the image bounds times
 * DimensionUtils.scaleFactor().
 */
package norlator.mobile.wub.de.apothekeelixier.ui.popover

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import norlator.mobile.wub.de.apothekeelixier.commons.argument
import norlator.mobile.wub.de.apothekeelixier.commons.withArguments
import com.squareup.picasso.Picasso
import norlator.mobile.wub.de.apothekeelixier.modules.photo.business.ImageResizeManager
import norlator.mobile.wub.de.apothekeelixier.modules.popover.PopOverTheme
import norlator.mobile.wub.de.apothekeelixier.modules.popover.PopOverView
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseDialogFragment
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.TouchImageView
import norlator.mobile.wub.de.apothekeelixier.utils.DimensionUtils
import java.io.File
import javax.inject.Inject
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * Shows the image of the PopOverView passed in the arguments. The window and image are sized from
 * the widget's image bounds times DimensionUtils.scaleFactor().
 */
class PopOverDialogFragment : BaseDialogFragment() {

    @Inject
    lateinit var imageResizeManager: ImageResizeManager

    /**
     * Read from the arguments under MODEL_KEY, so the fragment has to be built through
     * Factory.create for the getters below to have a model.
     */
    private val popoverWidget: PopOverView
            by argument<PopOverDialogFragment, PopOverView>(MODEL_KEY)

    /**
     * Set only for the non-zoomable layout; onStart attaches the close button to it, so a zoomable
     * popover never gets one.
     */
    private var container: RelativeLayout? = null

    private val isModal: Boolean
        get() = popoverWidget.isModal

    private val isZoomable: Boolean
        get() = popoverWidget.isZoomable

    private val imageBounds: Rect
        get() = popoverWidget.getImageBounds()

    private val backgroundStyle: PopOverTheme?
        get() = popoverWidget.backgroundTheme

    private val popoverStyle: PopOverTheme?
        get() = popoverWidget.popoverTheme

    private val imagePath: String?
        get() = popoverWidget.imagePath


    /**
     * Builds the non-zoomable view: a full-size RelativeLayout holding one ImageView at the scaled
     * bounds, so onStart can tell from the child count whether the close button is already there.
     */
    private fun createImageLayout(): RelativeLayout {
        val layout = RelativeLayout(activity)
        layout.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT)

        val imageView = ImageView(activity)
        imageView.layoutParams = createImageLayoutParams()
        imageView.setBackgroundColor(backgroundColor)

        // centerInside with fit makes Picasso wait until the view is measured, then scales the
        // file to fit inside it while keeping its aspect ratio.
        val creator = Picasso.get().load(File(imagePath))
        creator.centerInside()
        creator.fit()
        creator.into(imageView)
        layout.addView(imageView)
        return layout
    }

    private fun createZoomableImage(): TouchImageView {
        val imageView = TouchImageView(activity)
        imageView.layoutParams = createImageLayoutParams()
        imageView.setBackgroundColor(backgroundColor)

        val file = File(imagePath)
        val imageUri = Uri.fromFile(file)
        // The zoomable view gets an explicit decode size from imageResizeManager instead of fit,
        // with first used as width and second as height.
        val bitmapSize = imageResizeManager.getTargetSize(imageUri)
        val creator = Picasso.get().load(imageUri)
        creator.resize(bitmapSize.first, bitmapSize.second)
        creator.into(imageView)
        return imageView
    }

    /**
     * Adds the window as not focusable and copies the activity's system UI visibility onto it, so
     * the dialog starts with the same system bar state as the activity; once shown, focus is
     * allowed again and updateViewLayout pushes the changed attributes to the window manager.
     */
    private fun configureWindow() {
        dialog?.window!!.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)

        dialog?.window!!.decorView.systemUiVisibility = activity!!.window.decorView.systemUiVisibility
        dialog?.setOnShowListener {
            dialog?.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            val wm = requireActivity().getSystemService(Context.WINDOW_SERVICE) as WindowManager
            wm.updateViewLayout(dialog?.window!!.decorView, dialog?.window!!.attributes)
        }
    }

    /**
     * Black87 when zoomable or when the background theme is BLACK; every other case, including a
     * null theme, is transparent. applyTheme keys on CLEAR instead, so a null or other non-CLEAR
     * theme gets the opaque dialog style but a transparent image background.
     */
    private val backgroundColor: Int
        get() = if (isZoomable || backgroundStyle==PopOverTheme.BLACK)
                resources.getColor(R.color.black87)
            else
                Color.TRANSPARENT

    private val closeIconWhite: Drawable?
        get() = ContextCompat.getDrawable(requireActivity(),
            R.drawable.ic_popover_close_white)

    private val closeIconBlack: Drawable?
        get() = ContextCompat.getDrawable(requireActivity(),
            R.drawable.ic_popover_close_black)

    private val closeMargin: Int
        get() = requireActivity().resources.getDimensionPixelSize(
            R.dimen.material_huge_margin)


    //region View creation
    private fun createCloseButton(context: Context): ImageView {
        val imageView = ImageView(context)

        val params = createCloseButtonParams()
        imageView.layoutParams = params

        // Only the BLACK popover theme gets the black icon; a null or any other theme falls
        // through to white.
        val image = when (popoverStyle) {
            PopOverTheme.BLACK -> closeIconBlack
            else -> closeIconWhite
        }
        imageView.setImageDrawable(image)

        imageView.setOnClickListener({
            dismiss()
        })
        return imageView
    }

    private fun createCloseButtonParams(): RelativeLayout.LayoutParams {
        val params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        params.addRule(RelativeLayout.ALIGN_PARENT_END)
        params.setMargins(closeMargin, closeMargin, closeMargin, closeMargin)
        return params
    }

    private fun createImageLayoutParams(): android.view.ViewGroup.LayoutParams {
        // Example: bounds 200 wide by 120 high with a scale factor of 1.5 give 300 by 180, and
        // toInt drops any fraction. onStart repeats the same arithmetic for the window.
        val width = (imageBounds.width() * DimensionUtils.scaleFactor()).toInt()
        val height = (imageBounds.height() * DimensionUtils.scaleFactor()).toInt()
        return ViewGroup.LayoutParams(width, height)
    }
    //endregion

    //region Dialog life cycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyTheme()
    }

    /**
     * STYLE_NO_FRAME removes the dialog frame; the transparent style is used only for a
     * non-zoomable popover whose background theme is exactly CLEAR.
     */
    private fun applyTheme() {
        setStyle(
            STYLE_NO_FRAME,
            if (isZoomable || backgroundStyle != PopOverTheme.CLEAR)
                R.style.PopoverDialog
            else
                R.style.PopoverDialogTransparent
        )
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {

        // Runs here because the dialog already exists when onCreateView is called, and the show
        // listener has to be set before the dialog is shown.
        configureWindow()

        if (isZoomable) {
            return createZoomableImage()
        }else{
            val imageLayout = createImageLayout()
            this.container = imageLayout
            return imageLayout
        }
    }

    override fun onStart() {
        super.onStart()
        val dlg = dialog
        if (dlg != null) {
            // Sizes the window to match the scaled image view, so the dialog fits the image
            // instead of taking the style's default size.
            val width = (imageBounds.width() * DimensionUtils.scaleFactor()).toInt()
            val height = (imageBounds.height() * DimensionUtils.scaleFactor()).toInt()

            dlg.window?.setLayout(width, height)
        }
        if (isModal) {
            dialog?.setCanceledOnTouchOutside(false)
            val panel = container
            // onStart runs again each time the fragment restarts; a child count of 1 means only
            // the image is present, which keeps a second close button from being added.
            if (panel != null && panel.childCount == 1) {
                panel.addView(createCloseButton(requireActivity()))
            }
        }
    }

    //endregion

    companion object Factory {

        private const val MODEL_KEY = "MODEL_KEY"

        fun create(model: PopOverView): PopOverDialogFragment {
            val fragment = PopOverDialogFragment()
            // Stores the model under MODEL_KEY, where the popoverWidget delegate reads it back.
            fragment.withArguments(MODEL_KEY to model)
            return fragment
        }
    }
}
