/*
 * Dagger module for the scanner screen that builds its server interface and its view model. The
 * view model gets three use cases made here by hand from the injected managers and services, plus
 * the app preferences and search tracking. It is placed in the view model map under ArViewModel's
 * class, so a factory that reads that map can create it.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.ar

import androidx.lifecycle.ViewModel
import dagger.Module
import dagger.Provides
import dagger.multibindings.IntoMap
import norlator.mobile.wub.de.apothekeelixier.analytics.tracking.drugsearch.DrugSearchTrackingManager
import norlator.mobile.wub.de.apothekeelixier.dagger.viewmodel.ViewModelKey
import norlator.mobile.wub.de.apothekeelixier.modules.ar.business.ArPatternStore
import norlator.mobile.wub.de.apothekeelixier.modules.ar.endpoints.ArService
import norlator.mobile.wub.de.apothekeelixier.modules.drug.business.DrugManager
import norlator.mobile.wub.de.apothekeelixier.modules.drug.endpoints.DrugService
import norlator.mobile.wub.de.apothekeelixier.modules.leaflets.business.LeafletsHistoryManager
import norlator.mobile.wub.de.apothekeelixier.ui.ar.merge.DownloadPatternsUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.ar.merge.NavigateToLeafletUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.ar.merge.ParseDataMatrixUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.ar.viewmodels.ArViewModel
import norlator.mobile.wub.de.apothekeelixier.utils.AppPreferences
import retrofit2.Retrofit

/** The scanner's view model, its use cases and its server; a module of ArActivity's injector. */
@Module
object ArScreenModule {

    /**
     * Retrofit creates the implementation of the ArService interface from the injected Retrofit's
     * base settings; without a scope each injection creates a new one.
     */
    @Provides
    fun arService(retrofit: Retrofit): ArService = retrofit.create(ArService::class.java)

    /**
     * The use cases are constructed here rather than injected, so every dependency they need has
     * to appear as a parameter of this method.
     */
    @Provides
    @IntoMap
    @ViewModelKey(ArViewModel::class)
    fun arViewModel(
        appPreferences: AppPreferences,
        arService: ArService,
        patternStore: ArPatternStore,
        drugManager: DrugManager,
        leafletsHistoryManager: LeafletsHistoryManager,
        drugService: DrugService,
        drugSearchTrackingManager: DrugSearchTrackingManager
    ): ViewModel = ArViewModel(
        appPreferences,
        DownloadPatternsUseCase(arService, patternStore),
        NavigateToLeafletUseCase(drugManager, leafletsHistoryManager),
        ParseDataMatrixUseCase(drugService),
        drugSearchTrackingManager
    )
}
