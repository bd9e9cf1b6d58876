package norlator.mobile.wub.de.apothekeelixier.ui.knowledge

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposables
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.modules.articles.business.ArticleService
import norlator.mobile.wub.de.apothekeelixier.modules.articles.domain.Article
import norlator.mobile.wub.de.apothekeelixier.modules.articles.domain.search.ArticleLanguageCodes
import norlator.mobile.wub.de.apothekeelixier.modules.articles.domain.search.ArticleTypes
import norlator.mobile.wub.de.apothekeelixier.ui.commons.LiveEvent
import norlator.mobile.wub.de.apothekeelixier.ui.displayable.TeaserItem
import norlator.mobile.wub.de.apothekeelixier.ui.displayable.TeaserItemId
import norlator.mobile.wub.de.apothekeelixier.utils.rx.ErrorConsumer
import javax.inject.Inject

/**
 * The teasers of one knowledge section in the chosen article language, the search text of the knowledge screen, and
 * the article shown in the details pane with the trail of articles opened through cross-links (Back goes along it).
 */
class KnowledgeViewModel2 @Inject constructor(
    private val articleService: ArticleService
) : ViewModel() {

    private val teaserData = MutableLiveData<List<TeaserItem>>()
    private val loadErrorData = LiveEvent<Throwable>()
    private val filterTextData = MutableLiveData<CharSequence>()
    private val articleData = LiveEvent<Pair<Article, ArticleTypes>>()
    private val articleErrorData = LiveEvent<Throwable>()

    private var section = KnowledgeSection.default
    private var language = ArticleLanguageCodes.DE

    /** The articles opened in the details pane, the shown one last. */
    private val trail = ArrayList<TeaserItemId>()

    private var busSubscriptions = Disposables.disposed()
    private var loadSubscription = Disposables.disposed()
    private var articleSubscription = Disposables.disposed()

    fun teaserItems(): LiveData<List<TeaserItem>> = teaserData

    fun loadErrors(): LiveData<Throwable> = loadErrorData

    fun filterText(): LiveData<CharSequence> = filterTextData

    fun selectedArticle(): LiveData<Pair<Article, ArticleTypes>> = articleData

    fun articleErrors(): LiveData<Throwable> = articleErrorData

    /**
     * The section and whether it follows the language menu of the knowledge screen's [menu], whose language and search
     * text it then follows; read once, a new view of the same screen keeps its state.
     */
    fun loadArguments(arguments: Bundle, menu: KnowledgeViewModel) {
        if (!busSubscriptions.isDisposed) return
        val languageBus = menu.languageBus
        section = KnowledgeSection.fromOrdinal(arguments.getInt(KnowledgeFragment.OPTION_EXTRA, KnowledgeSection.default.ordinal))
        val languages = if (arguments.getBoolean(KnowledgeFragment.LANGUAGE_SELECTION_ENABLED_EXTRA)) {
            Observable.just(languageBus.value ?: ArticleLanguageCodes.DE).concatWith(languageBus.toObservable().skip(if (languageBus.hasValue()) 1 else 0))
        } else Observable.just(ArticleLanguageCodes.DE)
        busSubscriptions = CompositeDisposable(
            languages.subscribe({ language = it; reload() }, ErrorConsumer("Could not follow the article language")),
            menu.textSearchEventBus.subscribe({ filterTextData.value = it.text }, ErrorConsumer("Could not follow the search text"))
        )
    }

    fun reload() {
        loadSubscription.dispose()
        val type = section.articleTypes
        loadSubscription = articleService.getTeasers(type, language.locale.language)
            .map { teasers -> teasers.map { TeaserItem(it.id, type, it.title, it.image.mainImageUrl) } }
            .applySchedulers()
            .subscribe({ teaserData.value = it }, ErrorConsumer("Could not load the $section teasers") { loadErrorData.value = it })
    }

    /** Shows the article in the details pane; it goes on the trail unless it is already the shown one. */
    fun selectArticle(type: ArticleTypes, articleId: String) {
        val id = TeaserItemId(articleId, type)
        if (trail.lastOrNull()?.matches(id) != true) trail += id
        articleSubscription.dispose()
        articleSubscription = articleService.getArticle(type, articleId, language.locale.language)
            .applySchedulers()
            .subscribe({ articleData.value = it to type }, ErrorConsumer("Could not load article $type $articleId") { articleErrorData.value = it })
    }

    /** Drops the article still loading for the earlier selection. */
    fun resetSelection() {
        articleSubscription.dispose()
    }

    /** A teaser picked in the list starts a new trail. */
    fun clearArticle() {
        trail.clear()
    }

    /** Goes back to the article before the shown one ([onSelect] selects it again); false when there is none. */
    fun handleBack(onSelect: (TeaserItemId) -> Unit): Boolean {
        if (trail.size < 2) return false
        trail.removeAt(trail.lastIndex)
        onSelect(trail.removeAt(trail.lastIndex))
        return true
    }

    fun currentState(): State = State(language)

    fun saveState(outState: Bundle) {
        outState.putStringArrayList(TRAIL_KEY, ArrayList(trail.map { "${it.articleTypes.name}/${it.articleId}" }))
    }

    fun restoreState(state: Bundle) {
        if (trail.isNotEmpty()) return
        state.getStringArrayList(TRAIL_KEY)?.forEach {
            trail += TeaserItemId(it.substringAfter('/'), ArticleTypes.valueOf(it.substringBefore('/')))
        }
    }

    override fun onCleared() {
        CompositeDisposable(busSubscriptions, loadSubscription, articleSubscription).dispose()
        super.onCleared()
    }

    companion object {
        private const val TRAIL_KEY = "KNOWLEDGE_ARTICLE_TRAIL"
    }
}
