/*
 * Button widget view for the magazines kind. On top of the standard button, it positions an image
 * area taken from the model and loads an image into it. Binding a model lays out the image frame,
 * and setting buttonImage afterwards loads that URL into the frame.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import norlator.mobile.wub.de.apothekeelixier.commons.ImageLoader
import norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.models.ButtonWidget
import norlator.mobile.wub.de.apothekeelixier.utils.DimensionUtils
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class MagazinesButtonWidget @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) :
        StandardButtonWidgetView(context, attrs, defStyleAttr) {

    private lateinit var imageFrame: ImageView

    /**
     * The model must be bound before this is set. imageFrame is a lateinit filled by bindModel,
     * and reading it earlier throws UninitializedPropertyAccessException.
     */
    var buttonImage = ""
        set(value) {
            field = value

            ImageLoader.load(imageFrame) {
                url(this@MagazinesButtonWidget.buttonImage)
                crossFade(true)
                rounded(model.rounded)
            }
        }

    companion object {
        private val defaultModel = ButtonWidget.MagazinesWidget()
    }

    private fun layoutImageFrame(layout: FrameLayout, widget: ButtonWidget.MagazinesWidget) {
        // Inside with, imageFrame and its width() resolve to the model's frame, scaled by
        // DimensionUtils. Only the final assignment writes the view's own field.
        with(widget) {
            val imageWidth = (imageFrame.width() * DimensionUtils.scaleFactor()).toInt()
            val imageHeight = (imageFrame.height() * DimensionUtils.scaleFactor()).toInt()
            val imageView = layout.findViewById<ImageView>(R.id.hs_image_frame)
            imageView.layoutParams = FrameLayout.LayoutParams(imageWidth, imageHeight)
            imageView.x = imageFrame.left * DimensionUtils.scaleFactor()
            imageView.y = imageFrame.top * DimensionUtils.scaleFactor()
            imageView.visibility = VISIBLE
            this@MagazinesButtonWidget.imageFrame = imageView
        }
    }

    /**
     * super.bindModel must run first because it clears and reinflates the layout in which
     * hs_image_frame is looked up.
     */
    override fun bindModel(model: ButtonWidget) {
        super.bindModel(model)
        layoutImageFrame(this, model as ButtonWidget.MagazinesWidget)
    }
}
