package norlator.mobile.wub.de.apothekeelixier.ui.commons

import android.content.Context
import android.graphics.Typeface
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.viewpager.widget.ViewPager
import javax.inject.Inject

/** An event about one item of a list. */
class ItemEvent<T>(val item: T)

/** A click that runs [block]. */
class ClickCommand(private val block: () -> Unit) : View.OnClickListener {
    override fun onClick(view: View?) = block()
}

/** Takes every gesture, so that the detector also reports taps and double taps. */
open class GestureListener : GestureDetector.SimpleOnGestureListener() {
    override fun onDown(e: MotionEvent): Boolean = true
}

/** Reacts to double taps only. */
abstract class DoubleTapListener : GestureDetector.OnDoubleTapListener {
    override fun onSingleTapConfirmed(e: MotionEvent): Boolean = false

    override fun onDoubleTapEvent(e: MotionEvent): Boolean = false
}

/** Typefaces by family name, e.g. "sans-serif-light". */
object FontLoader {
    @JvmStatic
    fun loadTypeface(name: String): Typeface? = Typeface.create(name, Typeface.NORMAL)
}

/** Divider lines between the rows of a list. */
class ListDividerDecoration(context: Context?, orientation: Int) : DividerItemDecoration(context!!, orientation)

/**
 * The selected tab of a pager, kept across page changes and recreation: the pager reports each
 * selected page, the screen restores a saved tab.
 */
class TabPositionStore<T> @Inject constructor() : ViewPager.SimpleOnPageChangeListener() {

    private var tabs: List<T> = emptyList()
    private var selected: T? = null

    fun restoreSelection(item: T?) {
        if (item != null) selected = item
    }

    fun selectedItem(): T? = selected

    /** The pager now shows [tabs], with [current] selected (or the first tab when it is not among them). */
    fun setItems(current: T, tabs: List<T>) {
        this.tabs = tabs
        selected = if (current in tabs) current else tabs.firstOrNull()
    }

    override fun onPageSelected(position: Int) {
        tabs.getOrNull(position)?.let { selected = it }
    }
}
