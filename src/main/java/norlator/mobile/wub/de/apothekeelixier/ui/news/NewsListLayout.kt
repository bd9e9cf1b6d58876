/*
 * Wraps a TeaserListLayout inflated from news_list_view and exposes its listener, animator, data,
 * filter and selector settings through getter and setter pairs that forward to it. During
 * measurement it also checks whether a watermark image fits in the space the teaser list leaves,
 * and hides the watermark when it does not. Every constructor calls initViews, because all the
 * forwarding methods need teaserList to be set.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.news

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import norlator.mobile.wub.de.apothekeelixier.ui.displayable.DisplayableTeaserItem
import norlator.mobile.wub.de.apothekeelixier.ui.displayable.TeaserItemId
import norlator.mobile.wub.de.apothekeelixier.ui.knowledge.TeaserListLayout
import mobile.wub.de.SertuernerApothekeEverswinkel.R

@Deprecated("Rewrite this to recycler views and adapters")
class NewsListLayout : FrameLayout {

    /**
     * Created on first use in findCachedView, this map holds view ids and the result of looking
     * each one up.
     */
    private var viewCache: HashMap<Int, View>? = null
    private lateinit var rootLayout: FrameLayout
    private lateinit var teaserList: TeaserListLayout

    constructor(context: Context) : super(context) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initViews()
    }

    /**
     * The root is inflated without being attached, then added as this layout's only child. The
     * teaser list is found through rootLayout.
     */
    private fun initViews() {
        rootLayout = LayoutInflater.from(context).inflate(R.layout.news_list_view, this, false) as FrameLayout

        teaserList = rootLayout.findViewById(R.id.uiNewsTeaserListLayout)

        addView(rootLayout)
    }

    /**
     * A null lookup is stored as well, but the map then returns null again, so the view is
     * searched anew on the next call.
     */
    fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }

        var view: View? = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    /**
     * Clears the teaser list's listeners; NewsFragment calls this from onDestroyView.
     */
    fun refresh() {
        teaserList.resetListeners()
    }

    /**
     * Selection goes by the teaser's id, not by the item object itself.
     */
    fun selectTeaser(teaser: DisplayableTeaserItem) {
        teaserList.selectItem(teaser.id)
    }

    fun getArticleSelectedListener(): (TeaserItemId) -> Unit =
        teaserList.articleSelectedListener

    fun setArticleSelectedListener(value: (TeaserItemId) -> Unit) {
        teaserList.articleSelectedListener = value
    }

    fun getItemAnimator(): RecyclerView.ItemAnimator? = teaserList.itemAnimator

    fun setItemAnimator(value: RecyclerView.ItemAnimator?) {
        teaserList.itemAnimator = value
    }

    fun getListData(): List<DisplayableTeaserItem> = teaserList.listData

    fun setListData(value: List<DisplayableTeaserItem>) {
        teaserList.listData = value
    }

    fun getOnFilter(): (CharSequence, List<DisplayableTeaserItem>) -> List<DisplayableTeaserItem> =
        teaserList.onFilter

    fun setOnFilter(value: (CharSequence, List<DisplayableTeaserItem>) -> List<DisplayableTeaserItem>) {
        teaserList.onFilter = value
    }

    fun getShowSelector(): Boolean = teaserList.showSelector

    fun setShowSelector(value: Boolean) {
        teaserList.showSelector = value
    }

    // The watermark is shown only when it fits into the space left below the teaser list.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // This layout's own height comes from super.onMeasure, before the watermark is measured
        // again.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // An UNSPECIFIED spec with size 0 measures the watermark with no limit, which gives its
        // natural height.
        val maxHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        (findCachedView(R.id.uiNewsListWatermark) as ImageView).measure(maxHeight, maxHeight)

        val logoHeight = (findCachedView(R.id.uiNewsListWatermark) as ImageView).measuredHeight
        val teaserListHeight = teaserList.measuredHeight
        val freeSpace = this.measuredHeight - teaserListHeight

        // Example: if this layout is 800px tall and the list is 500px, freeSpace is 300. A 200px
        // watermark is then measured at exactly 300px and shown, while a 350px one is set to GONE.
        // The visibility is changed here, during measurement.
        if (freeSpace >= logoHeight) {
            val heightSpec = View.MeasureSpec.makeMeasureSpec(freeSpace, View.MeasureSpec.EXACTLY)
            (findCachedView(R.id.uiNewsListWatermark) as ImageView).measure(widthMeasureSpec, heightSpec)
            (findCachedView(R.id.uiNewsListWatermark) as ImageView).visibility = View.VISIBLE
        } else {
            (findCachedView(R.id.uiNewsListWatermark) as ImageView).visibility = View.GONE
        }
    }
}
