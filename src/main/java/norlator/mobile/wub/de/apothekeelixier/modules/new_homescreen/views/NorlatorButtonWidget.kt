/*
 * Button widget view for the norlator kind. It extends the standard button with an image area and
 * a badge frame, both sized and placed from the model's frames. After binding,
 * buttonImageLoadTarget exposes the positioned image view so callers can load an image into it.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.models.ButtonWidget
import norlator.mobile.wub.de.apothekeelixier.utils.DimensionUtils
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class NorlatorButtonWidget @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) :
        StandardButtonWidgetView(context, attrs, defStyleAttr) {

    private lateinit var imageFrame: ImageView
    /**
     * Reading this before the first bindModel throws, since imageFrame is lateinit.
     */
    val buttonImageLoadTarget get() = imageFrame

    companion object {
        private val defaultModel = ButtonWidget.NorlatorWidget()
    }

    private fun setupNorlatorWidget(model: ButtonWidget.NorlatorWidget) {
        // Within with, imageFrame and badgeFrame refer to the model's frames. Each is scaled; for
        // example, a width of 80 at scale factor 1.5 gives 120 px, with fractions truncated by
        // toInt.
        with(model) {
            val imageWidth = (imageFrame.width() * DimensionUtils.scaleFactor()).toInt()
            val imageHeight = (imageFrame.height() * DimensionUtils.scaleFactor()).toInt()
            val imageView = findViewById<ImageView>(R.id.hs_image_frame)
            imageView.layoutParams = FrameLayout.LayoutParams(imageWidth, imageHeight)
            imageView.x = imageFrame.left * DimensionUtils.scaleFactor()
            imageView.y = imageFrame.top * DimensionUtils.scaleFactor()
            imageView.visibility = View.VISIBLE
            this@NorlatorButtonWidget.imageFrame = imageView

            val badgeWidth = (badgeFrame.width() * DimensionUtils.scaleFactor()).toInt()
            val badgeHeight = (badgeFrame.height() * DimensionUtils.scaleFactor()).toInt()
            val badgeFrameView = findViewById<FrameLayout>(R.id.hs_badge_frame)
            badgeFrameView.layoutParams = FrameLayout.LayoutParams(badgeWidth, badgeHeight)
            badgeFrameView.x = badgeFrame.left * DimensionUtils.scaleFactor()
            badgeFrameView.y = badgeFrame.top * DimensionUtils.scaleFactor()
            badgeFrameView.visibility = View.VISIBLE
        }
    }

    /**
     * The cast fails for any other ButtonWidget type. The superclass must inflate first so that
     * both frame views exist.
     */
    override fun bindModel(model: ButtonWidget) {
        super.bindModel(model)
        setupNorlatorWidget(model as ButtonWidget.NorlatorWidget)
    }
}
