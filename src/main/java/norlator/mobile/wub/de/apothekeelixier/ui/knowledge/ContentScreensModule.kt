/*
 * Dagger module that makes Android injectors for the news, magazines, pop-over and both knowledge
 * fragments. It also puts three view models into the ViewModel map, keyed by their class. Two are
 * bound from their injectable constructors. KnowledgeViewModel is built by hand in a provider,
 * which takes its use cases and two BehaviorProcessor buses from the graph.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.knowledge

import androidx.lifecycle.ViewModel
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import dagger.multibindings.IntoMap
import io.reactivex.processors.BehaviorProcessor
import norlator.mobile.wub.de.apothekeelixier.dagger.viewmodel.ViewModelKey
import norlator.mobile.wub.de.apothekeelixier.modules.articles.domain.search.ArticleLanguageCodes
import norlator.mobile.wub.de.apothekeelixier.ui.articledetails.ArticleDetailsViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.knowledge.model.KnowledgeEntry
import norlator.mobile.wub.de.apothekeelixier.ui.knowledge.usecase.LoadKnowledgeOptionsUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.knowledge.usecase.LoadLanguageMenuEnabledUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.magazines.MagazinesFragment
import norlator.mobile.wub.de.apothekeelixier.ui.news.NewsFragment
import norlator.mobile.wub.de.apothekeelixier.ui.popover.PopOverDialogFragment

/** The content screens' injectors and view models (knowledge, news, magazines, articles), in every activity. */
@Module
abstract class ContentScreensModule {

    /**
     * Each ContributesAndroidInjector method generates a subcomponent, so the returned fragment
     * type can be injected; the method has no parameters or body.
     */
    @ContributesAndroidInjector
    abstract fun newsFragment(): NewsFragment

    @ContributesAndroidInjector
    abstract fun magazinesFragment(): MagazinesFragment

    @ContributesAndroidInjector
    abstract fun popOverDialogFragment(): PopOverDialogFragment

    /**
     * Binds maps the ArticleDetailsViewModel key to the constructor-injected instance, entered
     * into the map as a plain ViewModel.
     */
    @Binds
    @IntoMap
    @ViewModelKey(ArticleDetailsViewModel::class)
    abstract fun articleDetailsViewModel(viewModel: ArticleDetailsViewModel): ViewModel

    @ContributesAndroidInjector
    abstract fun knowledgeFragment(): KnowledgeFragment

    /**
     * KnowledgeFragment2 is a separate type and needs its own injector beside KnowledgeFragment's.
     */
    @ContributesAndroidInjector
    abstract fun knowledgeFragment2(): KnowledgeFragment2

    /**
     * KnowledgeViewModel2 is bound from its constructor, unlike KnowledgeViewModel, which the
     * companion provides.
     */
    @Binds
    @IntoMap
    @ViewModelKey(KnowledgeViewModel2::class)
    abstract fun knowledgeViewModel2(viewModel: KnowledgeViewModel2): ViewModel

    /**
     * Provides methods live in the companion because an abstract module cannot hold concrete
     * instance methods alongside Binds.
     */
    companion object {

        /**
         * The two buses differ only in their type parameter, so the graph needs exactly one
         * binding for each exact generic type. A BehaviorProcessor replays its latest item to new
         * subscribers.
         */
        @Provides
        @IntoMap
        @ViewModelKey(KnowledgeViewModel::class)
        fun knowledgeViewModel(
            loadKnowledgeOptionsUseCase: LoadKnowledgeOptionsUseCase,
            loadLanguageMenuEnabledUseCase: LoadLanguageMenuEnabledUseCase,
            languageBus: BehaviorProcessor<ArticleLanguageCodes>,
            textSearchEventBus: BehaviorProcessor<KnowledgeEntry>
        ): ViewModel = KnowledgeViewModel(loadKnowledgeOptionsUseCase, loadLanguageMenuEnabledUseCase, languageBus, textSearchEventBus)
    }
}
