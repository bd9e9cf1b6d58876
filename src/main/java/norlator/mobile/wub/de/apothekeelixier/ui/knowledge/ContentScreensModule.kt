package norlator.mobile.wub.de.apothekeelixier.ui.knowledge

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.RecyclerView
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import dagger.multibindings.IntoMap
import norlator.mobile.wub.de.apothekeelixier.dagger.viewmodel.ViewModelKey
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import norlator.mobile.wub.de.apothekeelixier.ui.articledetails.ArticleDetailsViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.customview.RecyclerSlideAnimators
import norlator.mobile.wub.de.apothekeelixier.ui.magazines.MagazinesFragment
import norlator.mobile.wub.de.apothekeelixier.ui.news.NewsFragment
import norlator.mobile.wub.de.apothekeelixier.ui.popover.PopOverDialogFragment
import mobile.wub.de.SertuernerApothekeEverswinkel.R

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

    companion object {

        /** The teaser lists' item animation, as ActivityModule (not in the build yet) gives it. */
        @Provides
        fun itemAnimator(activity: AppCompatActivity, deviceType: DeviceType): RecyclerView.ItemAnimator {
            val animators = RecyclerSlideAnimators(
                activity.resources.getInteger(R.integer.recycler_item_slide_in),
                activity.resources.getInteger(R.integer.recycler_item_slide_out)
            )
            return if (deviceType == DeviceType.TABLET) animators.tabletAnimator() else animators.standardAnimator()
        }
    }
}
