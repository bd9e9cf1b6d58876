/*
 * Opens the article details screen for the tapped teaser's id. Article type and language are
 * fixed, so rows differ only by id. The context comes from the row the holder owns.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.homescreen.masterwidget

import android.view.View
import norlator.mobile.wub.de.apothekeelixier.modules.articles.domain.search.ArticleLanguageCodes
import norlator.mobile.wub.de.apothekeelixier.modules.articles.domain.search.ArticleTeaser
import norlator.mobile.wub.de.apothekeelixier.modules.articles.domain.search.ArticleTypes
import norlator.mobile.wub.de.apothekeelixier.ui.articledetails.ArticleDetailsActivity

/** A tap on a news row of the master widget opens the (German) news article full screen. */
class ArticleClickListener(
    private val teaser: ArticleTeaser,
    private val holder: HomeScreenMasterWidgetRenderer.ArticleItemFactory.ArticleTeaserViewHolder
) : View.OnClickListener {

    override fun onClick(view: View) {
        // The tapped view passed in is not used; the holder's item view supplies the context that
        // starts the activity.
        val context = holder.itemView.context
        // For every row the intent is news in German; only the teaser id changes.
        context.startActivity(ArticleDetailsActivity.createIntent(context, teaser.id, ArticleTypes.NEWS, ArticleLanguageCodes.DE))
    }
}
