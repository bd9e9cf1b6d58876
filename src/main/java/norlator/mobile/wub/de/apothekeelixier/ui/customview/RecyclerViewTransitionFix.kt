package norlator.mobile.wub.de.apothekeelixier.ui.customview

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView inside layouts that animate their changes: it draws its rows without the
 * overlapping-rendering layer, so fading it does not flash.
 */
class RecyclerViewTransitionFix @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    override fun hasOverlappingRendering(): Boolean = false
}
