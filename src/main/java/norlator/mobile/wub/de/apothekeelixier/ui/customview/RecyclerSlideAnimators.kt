package norlator.mobile.wub.de.apothekeelixier.ui.customview

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

/**
 * Item animators of the lists: rows come in within [slideIn] and go within [slideOut] milliseconds;
 * on tablets moves and changes take as long as coming in.
 */
class RecyclerSlideAnimators(private val slideIn: Int, private val slideOut: Int) {

    fun standardAnimator(): RecyclerView.ItemAnimator = DefaultItemAnimator().apply {
        addDuration = slideIn.toLong()
        removeDuration = slideOut.toLong()
    }

    fun tabletAnimator(): RecyclerView.ItemAnimator = DefaultItemAnimator().apply {
        addDuration = slideIn.toLong()
        removeDuration = slideOut.toLong()
        moveDuration = slideIn.toLong()
        changeDuration = slideIn.toLong()
    }
}
