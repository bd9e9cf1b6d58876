/*
 * Registers the content area with Dagger. Three view models are bound into the ViewModel map, each
 * under its own class as key. Five Retrofit service interfaces are created from the shared
 * Retrofit instance as singletons.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.homescreen

import androidx.lifecycle.ViewModel
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.multibindings.IntoMap
import norlator.mobile.wub.de.apothekeelixier.dagger.viewmodel.ViewModelKey
import norlator.mobile.wub.de.apothekeelixier.modules.articles.business.ArticleService
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.business.HomeScreenService
import norlator.mobile.wub.de.apothekeelixier.modules.magazines.business.MagazinesService
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.business.IssueService
import norlator.mobile.wub.de.apothekeelixier.modules.specialoffers.business.SpecialOffersService
import norlator.mobile.wub.de.apothekeelixier.ui.homescreen.HomeScreenViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.magazines.MagazinesViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.news.NewsViewModel
import retrofit2.Retrofit
import javax.inject.Singleton

/** The content area's server services and view models, for the app graph (next to NetworkModule and ViewModelModule). */
@Module
abstract class ContentModule {

    @Binds
    @IntoMap
    @ViewModelKey(HomeScreenViewModel::class)
    abstract fun homeScreenViewModel(viewModel: HomeScreenViewModel): ViewModel

    /**
     * Same map binding as above, for MagazinesViewModel.
     */
    @Binds
    @IntoMap
    @ViewModelKey(MagazinesViewModel::class)
    abstract fun magazinesViewModel(viewModel: MagazinesViewModel): ViewModel

    /**
     * Same map binding as above, for NewsViewModel.
     */
    @Binds
    @IntoMap
    @ViewModelKey(NewsViewModel::class)
    abstract fun newsViewModel(viewModel: NewsViewModel): ViewModel

    companion object {

        @Provides
        @Singleton
        fun homeScreenService(retrofit: Retrofit): HomeScreenService = retrofit.create(HomeScreenService::class.java)

        /**
         * Same pattern as homeScreenService, for ArticleService.
         */
        @Provides
        @Singleton
        fun articleService(retrofit: Retrofit): ArticleService = retrofit.create(ArticleService::class.java)

        /**
         * Same pattern as homeScreenService, for SpecialOffersService.
         */
        @Provides
        @Singleton
        fun specialOffersService(retrofit: Retrofit): SpecialOffersService = retrofit.create(SpecialOffersService::class.java)

        /**
         * Same pattern as homeScreenService, for MagazinesService.
         */
        @Provides
        @Singleton
        fun magazinesService(retrofit: Retrofit): MagazinesService = retrofit.create(MagazinesService::class.java)

        /**
         * Same pattern as homeScreenService, for IssueService.
         */
        @Provides
        @Singleton
        fun issueService(retrofit: Retrofit): IssueService = retrofit.create(IssueService::class.java)
    }
}
