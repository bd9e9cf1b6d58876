/*
 * Maps one flat pager onto the issue's articles and pages. setIssue flattens every article's pages
 * into one list of positions, and instantiateItem draws a page's picture and lays its audio and
 * gallery widgets over it. pageShown and destroyItem send ON_PAUSE, ON_RESUME and ON_DESTROY_VIEW
 * for a position through the shared WidgetController. The widget rules subscribe to those events,
 * so the adapter both builds the views and drives their playback and clean-up. shownPosition is
 * the page last reported as shown.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.new_norlator.issue

import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import norlator.mobile.wub.de.apothekeelixier.domain.usecases.AudioPlaybackState
import norlator.mobile.wub.de.apothekeelixier.modules.new_norlator.domain.widgets.GalleryTransition
import norlator.mobile.wub.de.apothekeelixier.modules.new_norlator.domain.widgets.NorlatorAudioWidget
import norlator.mobile.wub.de.apothekeelixier.modules.new_norlator.domain.widgets.NorlatorGalleryWidget
import norlator.mobile.wub.de.apothekeelixier.modules.new_norlator.domain.widgets.NorlatorScreenWidget
import norlator.mobile.wub.de.apothekeelixier.modules.new_norlator.domain.widgets.WidgetDefaults
import norlator.mobile.wub.de.apothekeelixier.modules.new_norlator.domain.widgets.WidgetTheme
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.IssueContent
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets.Audio
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets.Gallery
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets.NorlatorPosition
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets.Widget
import norlator.mobile.wub.de.apothekeelixier.ui.new_norlator.views.screenwidgetrules.AudioWidgetRules
import norlator.mobile.wub.de.apothekeelixier.ui.new_norlator.views.screenwidgetrules.ListenToOnDestroyEvents
import norlator.mobile.wub.de.apothekeelixier.ui.new_norlator.views.screenwidgetrules.WidgetVisibleOnPage
import norlator.mobile.wub.de.apothekeelixier.ui.new_norlator.views.viewbuilders.AudioWidgetViewBuilder
import norlator.mobile.wub.de.apothekeelixier.ui.new_norlator.views.viewbuilders.GalleryWidgetViewBuilder
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.WidgetController
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.WidgetController.WidgetEvent
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.WidgetController.WidgetEventType
import javax.inject.Inject

/**
 * Every page of the issue, one after the other, each built from its picture and its widgets (new page widgets); tells
 * the widgets when their page is shown, left or destroyed.
 */
class IssueScreensAdapter @Inject constructor(
    private val widgetController: WidgetController,
    widgetVisibleOnPage: WidgetVisibleOnPage,
    listenToOnDestroyEvents: ListenToOnDestroyEvents,
    audioPlaybackState: AudioPlaybackState
) : PagerAdapter() {

    private val audioBuilder = AudioWidgetViewBuilder()
    private val galleryBuilder = GalleryWidgetViewBuilder()
    /**
     * Only audio views get rules; gallery views are added to the page as they are built.
     */
    private val audioRules = AudioWidgetRules(widgetVisibleOnPage, listenToOnDestroyEvents, audioPlaybackState)

    /**
     * Null until setIssue. Until then count is zero, so instantiateItem is not asked for pages.
     */
    private var issue: IssueContent? = null
    /**
     * Pager index to article and page index, in article order and then page order.
     */
    private var positions: List<NorlatorPosition> = emptyList()
    /**
     * -1 means no page reported yet, so the first pageShown sends no ON_PAUSE.
     */
    private var shownPosition = -1

    /** Switches to the pages of [content]. */
    fun setIssue(content: IssueContent) {
        issue = content
        // Two articles with 2 and 3 pages give (0,0),(0,1),(1,0),(1,1),(1,2), so pager index 3 is
        // article 1, page 1.
        positions = content.articles.flatMapIndexed { articleIndex, article ->
            article.pages.indices.map { NorlatorPosition(articleIndex, it) }
        }
        // Because getItemPosition returns POSITION_NONE, this makes the pager drop and rebuild
        // every page.
        notifyDataSetChanged()
    }

    /** Sends the widget events of the shown page to the widgets. */
    val pageChangeListener: ViewPager.OnPageChangeListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            // Each selection by the user passes through pageShown, so the leaving page pauses
            // before the new one resumes.
            pageShown(position)
        }
    }

    fun pageShown(position: Int) {
        // A repeated report of the same page sends nothing, for example the pager's selection
        // followed by the activity's explicit call.
        if (position == shownPosition) return
        // Going from index 2 to 3 sends ON_PAUSE for positions[2], then ON_RESUME for
        // positions[3]; an index outside the list sends nothing for that side.
        positions.getOrNull(shownPosition)?.let { dispatch(WidgetEventType.ON_PAUSE, it) }
        shownPosition = position
        positions.getOrNull(position)?.let { dispatch(WidgetEventType.ON_RESUME, it) }
    }

    override fun getCount(): Int = positions.size

    /**
     * Every existing page counts as gone on notifyDataSetChanged, so after setIssue no view of the
     * previous issue is kept.
     */
    override fun getItemPosition(item: Any): Int = POSITION_NONE

    /**
     * The item is the page layout that instantiateItem returned.
     */
    override fun isViewFromObject(view: View, item: Any): Boolean = view === item

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val pagePosition = positions[position]
        // Both lookups must succeed for a position taken from positions, since setIssue built the
        // list from the same articles.
        val page = issue!!.page(pagePosition.articlePosition, pagePosition.position)!!
        val pageLayout = RelativeLayout(container.context)
        pageLayout.addView(ImageView(container.context).apply {
            // The picture keeps its aspect ratio and sits at the top start, while widget views are
            // placed in the same RelativeLayout.
            scaleType = ImageView.ScaleType.FIT_START
            // The file is decoded here on the calling thread; a path that cannot be decoded gives
            // a null drawable and an empty picture.
            setImageDrawable(Drawable.createFromPath(page.imagePath))
        }, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        // screenWidget maps manifest widgets other than Audio and Gallery to null, and mapNotNull
        // leaves them out.
        page.widgets.mapNotNull { screenWidget(it, pagePosition) }.forEach { widget ->
            when (widget) {
                is NorlatorAudioWidget -> audioBuilder.getView(widget, pageLayout).also {
                    pageLayout.addView(it)
                    // Rules are attached after the view is in the layout and before the ON_RESUME
                    // below, so their subscriptions see that event.
                    audioRules.invoke(it, widget)
                }
                is NorlatorGalleryWidget -> pageLayout.addView(galleryBuilder.getView(widget, pageLayout))
            }
        }
        container.addView(pageLayout)
        // The pager can build the shown page after pageShown has already run for it. Resending
        // ON_RESUME here lets the widgets that just subscribed learn that their page is visible.
        if (position == shownPosition) dispatch(WidgetEventType.ON_RESUME, pagePosition)
        return pageLayout
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
        // ON_DESTROY_VIEW ends the subscriptions that ListenToOnDestroyEvents and
        // WidgetVisibleOnPageAutoDisposedOnDestroy keep for this page.
        positions.getOrNull(position)?.let { dispatch(WidgetEventType.ON_DESTROY_VIEW, it) }
    }

    private fun dispatch(type: WidgetEventType, position: NorlatorPosition) {
        // The event carries article and page index separately, and listeners must match both.
        widgetController.dispatchEvent(WidgetEvent(type, position.articlePosition, position.position))
    }

    /** The page widget of the new reader for a widget of the issue's manifest. */
    private fun screenWidget(widget: Widget, position: NorlatorPosition): NorlatorScreenWidget? = when (widget) {
        is Audio -> NorlatorAudioWidget(
            widget.frame, position, widget.directoryPath.orEmpty() + widget.path.orEmpty(),
            if (widget.color == Audio.PlayBtnColor.BLACK) WidgetTheme.BLACK else WidgetTheme.WHITE
        )
        is Gallery -> NorlatorGalleryWidget(
            widget.frame, position, widget.tapArea ?: WidgetDefaults.defaultClickArea(),
            widget.paths.orEmpty().map { widget.directoryPath.orEmpty() + it }, widget.isLooping,
            widget.showTime.toLong(), widget.animationTime.toLong(),
            if (widget.type == Gallery.GalleryAnimType.FLIP) GalleryTransition.FLIP else GalleryTransition.FADE
        )
        else -> null
    }
}
