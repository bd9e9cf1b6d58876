package norlator.mobile.wub.de.apothekeelixier.ui.knowledge

import androidx.lifecycle.ViewModel
import dagger.Binds
import dagger.Module
import dagger.android.ContributesAndroidInjector
import dagger.multibindings.IntoMap
import norlator.mobile.wub.de.apothekeelixier.dagger.viewmodel.ViewModelKey
import norlator.mobile.wub.de.apothekeelixier.ui.articledetails.ArticleDetailsViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.magazines.MagazinesFragment
import norlator.mobile.wub.de.apothekeelixier.ui.news.NewsFragment
import norlator.mobile.wub.de.apothekeelixier.ui.popover.PopOverDialogFragment

/** The content screens' injectors and view models (news, magazines, articles), in every activity. */
@Module
abstract class ContentScreensModule {

    @ContributesAndroidInjector
    abstract fun newsFragment(): NewsFragment

    @ContributesAndroidInjector
    abstract fun magazinesFragment(): MagazinesFragment

    @ContributesAndroidInjector
    abstract fun popOverDialogFragment(): PopOverDialogFragment

    @Binds
    @IntoMap
    @ViewModelKey(ArticleDetailsViewModel::class)
    abstract fun articleDetailsViewModel(viewModel: ArticleDetailsViewModel): ViewModel
}
