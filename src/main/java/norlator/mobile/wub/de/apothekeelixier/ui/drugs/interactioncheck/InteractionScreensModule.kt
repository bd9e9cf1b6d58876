/*
 * Dagger module for the interaction check. The @ContributesAndroidInjector methods generate
 * subcomponents so that each listed fragment can be injected through dagger.android. The @Binds
 * @IntoMap methods put view models into a map keyed by their class, and the companion supplies the
 * mapper. Nothing here is called directly; Dagger reads the annotations at build time.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck

import androidx.lifecycle.ViewModel
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import dagger.multibindings.IntoMap
import norlator.mobile.wub.de.apothekeelixier.dagger.viewmodel.ViewModelKey
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.mapper.InteractionDetailsMapper
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.viewmodel.InteractionCheckViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.viewmodel.InteractionCheckViewModel2
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.viewmodel.InteractionDetailsViewModel
import norlator.mobile.wub.de.apothekeelixier.utils.AppPreferences

/** The interaction check's screens and dialogs, their view models and the details mapper. */
@Module
abstract class InteractionScreensModule {

    /**
     * Each of these methods lets its fragment receive members injection; a fragment not listed in
     * this module gets no injector from it.
     */
    @ContributesAndroidInjector
    abstract fun interactionCheckFragment(): InteractionCheckFragment

    @ContributesAndroidInjector
    abstract fun interactionHistoryFragment(): InteractionHistoryFragment

    @ContributesAndroidInjector
    abstract fun interactionDetailsFragment(): InteractionDetailsFragment

    @ContributesAndroidInjector
    abstract fun termsAndConditionsFragment(): TermsAndConditionsFragment

    @ContributesAndroidInjector
    abstract fun doubleTherapyDetailsFragment(): DoubleTherapyDetailsFragment

    @ContributesAndroidInjector
    abstract fun severity1DetailsFragment(): Severity1DetailsFragment

    @ContributesAndroidInjector
    abstract fun severity2DetailsFragment(): Severity2DetailsFragment

    @ContributesAndroidInjector
    abstract fun editNameDialogFragment(): EditNameDialogFragment

    /**
     * The two check view models are bound under separate keys, so a factory that reads this map
     * can return either one by its class.
     */
    @Binds
    @IntoMap
    @ViewModelKey(InteractionCheckViewModel2::class)
    abstract fun interactionCheckViewModel2(viewModel: InteractionCheckViewModel2): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(InteractionCheckViewModel::class)
    abstract fun interactionCheckViewModel(viewModel: InteractionCheckViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(InteractionDetailsViewModel::class)
    abstract fun interactionDetailsViewModel(viewModel: InteractionDetailsViewModel): ViewModel

    companion object {

        @Provides
        fun interactionDetailsMapper(deviceType: DeviceType, appPreferences: AppPreferences) =
            InteractionDetailsMapper(deviceType, appPreferences)
    }
}
