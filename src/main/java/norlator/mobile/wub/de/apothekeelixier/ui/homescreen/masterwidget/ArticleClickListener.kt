package norlator.mobile.wub.de.apothekeelixier.ui.homescreen.masterwidget

import android.view.View
import norlator.mobile.wub.de.apothekeelixier.modules.articles.domain.search.ArticleTeaser
import norlator.mobile.wub.de.apothekeelixier.ui.main.MainActivity
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation

/** A tap on a news row of the master widget opens the news screen, where the article is listed. */
class ArticleClickListener(
    private val teaser: ArticleTeaser,
    private val holder: HomeScreenMasterWidgetRenderer.ArticleItemFactory.ArticleTeaserViewHolder
) : View.OnClickListener {

    override fun onClick(view: View) {
        val context = holder.itemView.context
        MainActivity.launch(context, context.getString(AppNavigation.NEWS.intentNavigationUri))
    }
}
