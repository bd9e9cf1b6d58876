package norlator.mobile.wub.de.apothekeelixier.ui.article

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.disposables.Disposables
import norlator.mobile.wub.de.apothekeelixier.commons.observeMain
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.business.IssueLoader
import norlator.mobile.wub.de.apothekeelixier.ui.article.navigation.ArticleNavigationController
import norlator.mobile.wub.de.apothekeelixier.utils.rx.ErrorConsumer
import javax.inject.Inject

/**
 * One article of the open issue, for its vertical pager: the article's position and page count once the issue is
 * read (until then the progress is 0 %), and the page the reader shows of it.
 */
class ArticleFragmentViewModel @Inject constructor(
    private val issueLoader: IssueLoader,
    private val navigationController: ArticleNavigationController
) {

    private val articleInfo = MutableLiveData<Pair<Int, Int>>()
    private val currentPage = MutableLiveData<Int>()
    private val progressPercent = MutableLiveData<Int>()

    private var pathSubscription = Disposables.disposed()

    /** (position, number of pages) of the article. */
    fun getArticleInfo(): LiveData<Pair<Int, Int>> = articleInfo

    fun getCurrentPage(): LiveData<Int> = currentPage

    fun getProgressPercent(): LiveData<Int> = progressPercent

    fun loadArticle(position: Int) {
        val article = issueLoader.content?.articles?.getOrNull(position)
        if (article == null) {
            progressPercent.value = 0
            return
        }
        progressPercent.value = 100
        articleInfo.value = position to article.pages.size
        pathSubscription.dispose()
        pathSubscription = navigationController.currentPath()
            .filter { it.articleIndex == position }
            .observeMain()
            .subscribe({ currentPage.value = it.pageIndex }, ErrorConsumer("Could not follow the shown page"))
    }
}
