/*
 * Lets Dagger inject the offers fragment and the cart dialog, and files SpecialOffersViewModel
 * into the ViewModel map under its own class key.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.specialoffers

import androidx.lifecycle.ViewModel
import dagger.Binds
import dagger.Module
import dagger.android.ContributesAndroidInjector
import dagger.multibindings.IntoMap
import norlator.mobile.wub.de.apothekeelixier.dagger.viewmodel.ViewModelKey

/** The special offers' injectors (offers list, cart overview) and view model, in every activity. */
@Module
abstract class SpecialOffersScreensModule {

    @ContributesAndroidInjector
    abstract fun specialOffersFragment(): SpecialOffersFragment

    @ContributesAndroidInjector
    abstract fun cartOverviewDialog(): CartOverviewDialog

    @Binds
    @IntoMap
    @ViewModelKey(SpecialOffersViewModel::class)
    abstract fun specialOffersViewModel(viewModel: SpecialOffersViewModel): ViewModel
}
