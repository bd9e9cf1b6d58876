package norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain

import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets.Widget
import java.io.File

/** An unpacked issue: its [directory] and its articles, read from the issue's manifest. */
data class IssueContent(val directory: File, val articles: List<IssueArticle>) {

    fun page(articleIndex: Int, pageIndex: Int): IssuePage? = articles.getOrNull(articleIndex)?.pages?.getOrNull(pageIndex)
}

/** One article of an issue: its [title] and its pages. */
data class IssueArticle(val title: String, val pages: List<IssuePage>)

/** One page: the absolute paths of its picture and thumbnail, and the widgets placed on it. */
data class IssuePage(val imagePath: String, val thumbnailPath: String?, val widgets: List<Widget>)
