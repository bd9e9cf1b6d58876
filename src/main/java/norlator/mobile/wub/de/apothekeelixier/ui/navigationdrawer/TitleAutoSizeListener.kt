package norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer

import android.view.View
import androidx.appcompat.widget.AppCompatTextView

/** Sizes the toolbar title anew whenever its width changes, so the text shrinks to fit before it is cut. */
class TitleAutoSizeListener(private val textView: AppCompatTextView) : View.OnLayoutChangeListener {

    override fun onLayoutChange(
        view: View, left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
    ) {
        if (right - left != oldRight - oldLeft) {
            textView.post { textView.requestLayout() }
        }
    }
}
