/*
 * Fills a page container of the open issue. It looks up the page by article and page index in the
 * loaded issue, adds a full-size image of the page, then adds a view for each gallery and audio
 * widget on that page. Because views are added in order, the widgets lie above the page image.
 * Widgets of any other kind are skipped.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.norlator.articlepage

import android.graphics.drawable.Drawable
import android.view.ViewGroup
import android.widget.ImageView
import norlator.mobile.wub.de.apothekeelixier.events.EventManager
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.business.IssueLoader
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets.Audio
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets.Gallery
import norlator.mobile.wub.de.apothekeelixier.ui.article.navigation.ArticleNavigationController
import norlator.mobile.wub.de.apothekeelixier.ui.norlator.views.viewbuilders.AudioViewBuilder
import norlator.mobile.wub.de.apothekeelixier.ui.norlator.views.viewbuilders.GalleryViewBuilder
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.WidgetController
import javax.inject.Inject

/** Builds a page of the open issue: its picture, then its widgets on top. */
class ArticlePageInflater @Inject constructor(
    private val issueLoader: IssueLoader,
    private val navigationController: ArticleNavigationController,
    private val widgetController: WidgetController,
    private val eventManager: EventManager
) {

    fun inflateArticlePage(root: ViewGroup, articleIndex: Int, pageIndex: Int) {
        // Returns without adding anything when no issue content is loaded or the page lookup gives
        // null.
        val page = issueLoader.content?.page(articleIndex, pageIndex) ?: return
        val context = root.context
        root.addView(ImageView(context).apply {
            // FIT_START keeps the picture's aspect ratio and pins it to the top-left corner of the
            // container.
            scaleType = ImageView.ScaleType.FIT_START
            setImageDrawable(Drawable.createFromPath(page.imagePath))
        }, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        // One builder of each kind is created per call and shared by all widgets of this page.
        val galleryBuilder = GalleryViewBuilder(navigationController, widgetController)
        val audioBuilder = AudioViewBuilder(navigationController, widgetController, eventManager)
        page.widgets.forEach { widget ->
            when (widget) {
                is Gallery -> root.addView(galleryBuilder.render(widget, root, context, null))
                is Audio -> root.addView(audioBuilder.render(widget, root, context, null))
            }
        }
    }
}
