package norlator.mobile.wub.de.apothekeelixier.ui.customview

import android.content.Context
import android.util.AttributeSet
import org.sufficientlysecure.htmltextview.HtmlTextView

/**
 * An HtmlTextView that tells it has no overlapping rendering (as `forceHasOverlappingRendering(false)`
 * does from API 24), so fading it draws the text directly instead of through an offscreen layer.
 */
class SupportForceOverlappingRenderingHtmlTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : HtmlTextView(context, attrs, defStyleAttr) {

    override fun hasOverlappingRendering(): Boolean = false
}
