/*
 * Shows a searchable list of teaser and news items inside a loading layout and reports which item
 * the user taps. One lazily built adapter maps each item class to its holder factory and outlives
 * the views. setupViews throws away and re-inflates the loading layout and recycler when the view
 * is attached or a themer is set, then reattaches that same adapter. Assigning listData passes the
 * items to the adapter and hides the loading indicator. Taps go from holders through
 * handleItemClick to articleSelectedListener and, when showSelector is on, to selectItem, whose
 * highlight bind reads back from each item's isSelected flag.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.knowledge

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import norlator.mobile.wub.de.apothekeelixier.ui.ThemeColorApplier
import norlator.mobile.wub.de.apothekeelixier.ui.commons.ViewUtils
import norlator.mobile.wub.de.apothekeelixier.ui.displayable.DisplayableTeaserItem
import norlator.mobile.wub.de.apothekeelixier.ui.displayable.TeaserItem
import norlator.mobile.wub.de.apothekeelixier.ui.displayable.TeaserItemId
import norlator.mobile.wub.de.apothekeelixier.ui.news.NewsItem
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ItemViewHolder
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.TypedViewHolderAdapter
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.LoadingLayout

import mobile.wub.de.SertuernerApothekeEverswinkel.R

class TeaserListLayout : FrameLayout {
	private lateinit var rootLayout: LoadingLayout
	private lateinit var teaserListRecycler: RecyclerView
	private var selectedItem: DisplayableTeaserItem? = null
	private val imageSize: Int = context.resources.getDimensionPixelSize(R.dimen.news_img_size)
	/**
	 * The filter lambda reads onFilter on every call, so later assignments and resetListeners take
	 * effect without rebuilding the adapter.
	 */
	private val teaserListAdapter: TypedViewHolderAdapter<DisplayableTeaserItem> by lazy {
		TypedViewHolderAdapter.Builder<DisplayableTeaserItem>()
			.addBinding(KnowledgeHolderFactory(R.layout.li_knowledge, TeaserItem::class.java, this))
			.addBinding(NewsHolderFactory(R.layout.li_news_item, NewsItem::class.java, this))
			.setItemClickCallback(ItemClickCallback(this))
			.setItemFilter { text, items -> onFilter(text, items) }
			.build()
	}
	var showSelector = false
	var themer: ThemeColorApplier? = null
		set(value) {
			field = value
			setupViews()
		}
	var articleSelectedListener: (TeaserItemId) -> Unit = defaultArticleSelectedListener
	var onFilter: (CharSequence, List<DisplayableTeaserItem>) -> List<DisplayableTeaserItem> =
		defaultOnFilter
	/**
	 * The initializer sets the backing field without calling the setter, so showList does not run
	 * before setupViews has created rootLayout.
	 */
	var listData: List<DisplayableTeaserItem> = emptyList()
		set(value) {
			field = value
			showList(value)
		}
	/**
	 * Reads and writes only the current recycler; a later setupViews call installs a new recycler
	 * that does not carry this animator over.
	 */
	var itemAnimator: RecyclerView.ItemAnimator?
		get() = teaserListRecycler.itemAnimator
		set(value) { teaserListRecycler.itemAnimator = value }

	constructor(context: Context) : super(context)
	constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
	constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
	init {
		State()
		setupViews()
	}

	companion object {
		private val defaultArticleSelectedListener: (TeaserItemId) -> Unit = { }
		private val defaultOnFilter: (CharSequence, List<DisplayableTeaserItem>) -> List<DisplayableTeaserItem> =
			{ _, items -> items }
	}

	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		setupViews()
	}

	private fun showList(result: List<DisplayableTeaserItem>) {
		// An empty list leaves the adapter's earlier items in place and only shows the not-found
		// toast; the loading indicator is hidden either way.
		if (result.isNotEmpty())
			teaserListAdapter.setItems(result)
		else
			Toast.makeText(context, R.string.dialog_not_found_title, Toast.LENGTH_LONG) .show()
		rootLayout.setLoadingVisible(false)
	}

	private fun handleItemClick(item: DisplayableTeaserItem) {
		// The listener runs before any selection, and the row is highlighted only when
		// showSelector is true.
		articleSelectedListener.invoke(item.id)
		if (showSelector) {
			selectItem(item.id)
		}
		ViewUtils.hideKeyboard(this)
	}

	private fun setupViews() {
		// Removing children first keeps repeated calls from stacking layouts; items survive
		// because the same adapter instance is reattached.
		this.removeAllViews()
		rootLayout = LayoutInflater.from(context).inflate(R.layout.universal_list_view, this, false) as LoadingLayout
		teaserListRecycler = rootLayout.findViewById(R.id.list)
		teaserListRecycler.adapter = teaserListAdapter
		this.addView(rootLayout)
	}

	fun filterItems(phrase: CharSequence) {
		teaserListAdapter.filter.filter(phrase)
	}

	fun resetListeners() {
		articleSelectedListener = defaultArticleSelectedListener
		onFilter = defaultOnFilter
	}

	fun selectItem(item: TeaserItemId) {
		// Clears the old highlight first; if no id matches, nothing stays highlighted while
		// selectedItem still holds the old item.
		selectedItem?.isSelected = false
		// Takes the first match with its position, e.g. ids A, B, C and a match on B give index 1,
		// which smoothScrollToPosition then targets.
		val selected = teaserListAdapter.data.withIndex().
			find { (_, teaserItem) -> teaserItem.id.matches(item) }
		if (selected != null) {
			selected.value.isSelected = true
			selectedItem = selected.value
			teaserListRecycler.smoothScrollToPosition(selected.index)
		}
		// Rebinds every row so bind re-reads each item's isSelected flag, also when nothing
		// matched.
		teaserListAdapter.notifyDataSetChanged()
	}

	class NewsViewHolder(private val layout: TeaserListLayout, parent: ViewGroup, root: Int = R.layout.li_news_item,
	                     inflater: ViewGroup = LayoutInflater.from(parent.context).inflate(root, parent, false) as
		                     ViewGroup): ItemViewHolder<Any>(root, inflater) {

		override fun bind(item: Any) {
			// Throws ClassCastException for any item that is not a NewsItem.
			item as NewsItem
			itemView.findViewById<TextView>(R.id.uiNewsText).text = item.title
			itemView.findViewById<TextView>(R.id.uiNewsOverhead).text = item.overhead()
			// Cancels any load still aimed at this recycled image view, so an earlier item's image
			// cannot arrive after this one.
			Picasso.get().cancelRequest(itemView.findViewById<ImageView>(R.id.uiNewsImage))
			if (!item.imageUrl().isEmpty()) {
				Picasso.get().load(item.imageUrl()).apply {
					placeholder(R.drawable.ic_newsplaceholder)
					// Resizes to the square news_img_size dimension in pixels before
					// centre-cropping.
					resize(layout.imageSize, layout.imageSize)
					centerCrop()
					into(itemView.findViewById<ImageView>(R.id.uiNewsImage))
				}
			} else {
				itemView.findViewById<ImageView>(R.id.uiNewsImage).setImageResource(R.drawable.ic_clock_black54)
			}
			itemView.findViewById<ConstraintLayout>(R.id.uiNewsLayout).isSelected = item.isSelected
			// The listener is replaced on each bind, so a tap reports the item that is bound now.
			itemView.setOnClickListener { layout.handleItemClick(item) }
			layout.themer?.applySelectorBackground(itemView.findViewById<LinearLayout>(R.id.uiKnowledgeLiLayout))
		}
	}
}
