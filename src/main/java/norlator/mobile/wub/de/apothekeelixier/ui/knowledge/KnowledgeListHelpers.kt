package norlator.mobile.wub.de.apothekeelixier.ui.knowledge

import android.content.Context
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.reddit.indicatorfastscroll.FastScrollItemIndicator
import com.reddit.indicatorfastscroll.FastScrollerView
import norlator.mobile.wub.de.apothekeelixier.ui.displayable.DisplayableTeaserItem
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/** Keeps the teasers whose title contains the search text (ignoring case); an empty text keeps all. */
class FilterListener(@Suppress("unused") private val viewModel: KnowledgeViewModel2) :
        (CharSequence, List<DisplayableTeaserItem>) -> List<DisplayableTeaserItem> {

    override fun invoke(text: CharSequence, items: List<DisplayableTeaserItem>): List<DisplayableTeaserItem> =
        if (text.isBlank()) items else items.filter { it.title.contains(text.trim(), ignoreCase = true) }
}

/** Scrolls a list so that the first teaser of the letter picked on [scroller] comes to the top. */
class FastScrollerAdapter(@Suppress("UNUSED_PARAMETER") scroller: FastScrollerView, private val context: Context) {

    fun scrollTo(list: RecyclerView, position: Int) {
        list.layoutManager?.startSmoothScroll(object : LinearSmoothScroller(context) {
            override fun getVerticalSnapPreference() = SNAP_TO_START
        }.apply { targetPosition = position })
    }
}

/** A letter picked on the fast scroller scrolls the fragment's teaser list there. */
class ItemIndicatorListener(
    private val scrollerAdapter: FastScrollerAdapter,
    private val fragment: KnowledgeFragment
) : FastScrollerView.ItemIndicatorSelectedCallback {

    override fun onItemIndicatorSelected(indicator: FastScrollItemIndicator, indicatorCenterY: Int, itemPosition: Int) {
        val list = fragment.requireView().findViewById<TeaserListLayout>(R.id.uiTeaserList).findViewById<RecyclerView>(R.id.list)
        scrollerAdapter.scrollTo(list, itemPosition)
    }
}
