/*
 * Loads German news teasers into a list state and fetches one chosen article as a one-shot event.
 * load() publishes Loading, then Success with the mapped NewsItems, or Failure.Empty when the list
 * is empty or the request fails. selectArticle() emits the loaded article, paired with the
 * requested type, through articleEvent. Each of the two calls cancels its own previous request
 * before starting a new one, and onCleared cancels both.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.news

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposables
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.modules.articles.business.ArticleService
import norlator.mobile.wub.de.apothekeelixier.modules.articles.domain.Article
import norlator.mobile.wub.de.apothekeelixier.modules.articles.domain.search.ArticleTypes
import norlator.mobile.wub.de.apothekeelixier.ui.commons.LiveEvent
import norlator.mobile.wub.de.apothekeelixier.utils.rx.ErrorConsumer
import javax.inject.Inject

/** The news teasers (German) and the news article chosen for the details pane. */
class NewsViewModel @Inject constructor(
    private val articleService: ArticleService
) : ViewModel() {

    /** State of the news list. */
    sealed class ViewState {
        object Loading : ViewState()
        data class Success(val data: List<NewsItem>) : ViewState()
        sealed class Failure : ViewState() {
            /** No news to show, or they could not be loaded. */
            object Empty : Failure()
        }
    }

    private val viewStateData = MutableLiveData<ViewState>()
    private val articleData = LiveEvent<Pair<Article, ArticleTypes>>()

    /**
     * Both start as already-disposed disposables, so the first load() or selectArticle() can call
     * dispose() without a null check.
     */
    private var loadSubscription = Disposables.disposed()
    private var articleSubscription = Disposables.disposed()

    fun viewState(): LiveData<ViewState> = viewStateData

    fun articleEvent(): LiveData<Pair<Article, ArticleTypes>> = articleData

    fun load() {
        loadSubscription.dispose()
        // Loading is set before subscribing, so observers see it even when the request fails soon
        // after.
        viewStateData.value = ViewState.Loading
        loadSubscription = articleService.getTeasers(ArticleTypes.NEWS, NEWS_LANGUAGE)
            .map { teasers -> teasers.map { NewsItem(it.id, it.title, it.overhead, it.image.mainImageUrl) } }
            .applySchedulers()
            .subscribe(
                { items -> viewStateData.value = if (items.isEmpty()) ViewState.Failure.Empty else ViewState.Success(items) },
                ErrorConsumer("Could not load news") { viewStateData.value = ViewState.Failure.Empty }
            )
    }

    fun selectArticle(type: ArticleTypes, articleId: String) {
        articleSubscription.dispose()
        // The type passed in, not one read from the article, goes with the event, so observers
        // learn which kind was asked for.
        articleSubscription = articleService.getArticle(type, articleId, NEWS_LANGUAGE)
            .applySchedulers()
            .subscribe({ articleData.value = it to type }, ErrorConsumer("Could not load news article $articleId"))
    }

    override fun onCleared() {
        // Wrapping both in a CompositeDisposable disposes them together; disposing one that is
        // already disposed has no effect.
        CompositeDisposable(loadSubscription, articleSubscription).dispose()
        super.onCleared()
    }

    companion object {
        private const val NEWS_LANGUAGE = "de"
    }
}
