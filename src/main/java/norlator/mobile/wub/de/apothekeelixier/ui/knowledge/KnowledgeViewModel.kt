/*
 * Connects the two loading use cases and two shared event buses to the knowledge screen. reload
 * starts both use case streams, and each result goes into a LiveEvent that the screen reads
 * through the getters. Language choices and wrapped search text are published on the public
 * BehaviorProcessors, where any other subscriber also receives them. Each stream keeps one
 * subscription at a time: the earlier one is disposed before subscribing again, and onCleared
 * disposes whatever is current.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.knowledge

import androidx.lifecycle.ViewModel
import norlator.mobile.wub.de.apothekeelixier.modules.articles.domain.search.ArticleLanguageCodes
import norlator.mobile.wub.de.apothekeelixier.ui.commons.LiveEvent
import norlator.mobile.wub.de.apothekeelixier.ui.knowledge.model.KnowledgeEntry
import norlator.mobile.wub.de.apothekeelixier.ui.knowledge.usecase.LoadKnowledgeOptionsUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.knowledge.usecase.LoadLanguageMenuEnabledUseCase
import norlator.mobile.wub.de.apothekeelixier.utils.rx.ErrorConsumer
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposables
import io.reactivex.functions.Consumer
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class KnowledgeViewModel(
    private val loadKnowledgeOptionsUseCase: LoadKnowledgeOptionsUseCase,
    private val loadIsLanguageMenuEnabledUseCase: LoadLanguageMenuEnabledUseCase,
    val languageBus: io.reactivex.processors.BehaviorProcessor<ArticleLanguageCodes>,
    val textSearchEventBus: io.reactivex.processors.BehaviorProcessor<KnowledgeEntry>
) : ViewModel() {

    private val knowledgeOptionsData = LiveEvent<List<KnowledgeSection>>()
    private val languageMenuEnabledData = LiveEvent<Boolean>()

    /**
     * These start out already disposed, so the first dispose() in a load method does nothing.
     */
    private var knowledgeOptionsSubscription = Disposables.disposed()
    private var languageMenuSubscription = Disposables.disposed()
    private var textSearchSubscription = Disposables.empty()

    /**
     * This changes only through selectLanguage and holds R.id.action_de until then.
     */
    var selectedMenuId: Int = R.id.action_de
        private set

    private fun loadLanguageMenuEnabled() {
        languageMenuSubscription.dispose()

        val subscribe = loadIsLanguageMenuEnabledUseCase.start().subscribe(
            Consumer { enabled ->
                languageMenuEnabledData.setValue(enabled)
            },
            ErrorConsumer("Could not load menu info") { it.printStackTrace() }
        )

        languageMenuSubscription = subscribe
    }

    override fun onCleared() {
        // The three current subscriptions go into a throwaway group so that one clear() disposes
        // all of them. The group itself is not kept.
        createDisposableGroup().clear()
        super.onCleared()
    }

    private fun createDisposableGroup(): CompositeDisposable {
        return CompositeDisposable(languageMenuSubscription, textSearchSubscription, knowledgeOptionsSubscription)
    }

    fun isLanguageMenuEnabled(): Boolean {
        // Returns false until the use case has delivered a value, so a caller before the first
        // load sees the menu as disabled.
        return languageMenuEnabledData.value ?: false
    }

    fun getKnowledgeOptions(): LiveEvent<List<KnowledgeSection>> {
        return knowledgeOptionsData
    }

    fun getLanguageMenuEnabled(): LiveEvent<Boolean> {
        return languageMenuEnabledData
    }

    /**
     * Publishes the language to every subscriber of languageBus, then records the menu item that
     * chose it.
     */
    fun selectLanguage(language: ArticleLanguageCodes, menuId: Int) {
        languageBus.onNext(language)
        selectedMenuId = menuId
    }

    fun loadKnowledgeOptions() {
        knowledgeOptionsSubscription.dispose()
        val subscribe = loadKnowledgeOptionsUseCase.start().subscribe(
            Consumer { options ->
                knowledgeOptionsData.setValue(options)
            },
            ErrorConsumer("Could not load knowledge options") { it.printStackTrace() }
        )
        knowledgeOptionsSubscription = subscribe
    }

    fun observeTextChanges(textChange: io.reactivex.Observable<CharSequence>) {
        textSearchSubscription.dispose()

        val subscribe = textChange.subscribe(
            Consumer { searchText ->
                val textSearch = KnowledgeEntry(searchText)
                textSearchEventBus.onNext(textSearch)
            },
            ErrorConsumer("Could not listen to text changes")
        )
        textSearchSubscription = subscribe
    }

    fun reload() {
        // Starts both loads. Each disposes only its own earlier subscription, so a reload replaces
        // a load in flight rather than adding a second one.
        loadKnowledgeOptions()
        loadLanguageMenuEnabled()
    }
}
