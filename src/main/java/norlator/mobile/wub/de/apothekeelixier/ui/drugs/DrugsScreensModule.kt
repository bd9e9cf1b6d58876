/*
 * Dagger wiring for the screens and dialogs of the drugs area. The @ContributesAndroidInjector
 * methods make each fragment and dialog injectable. The @Binds @IntoMap entries put each view
 * model into the ViewModel map under its class. The companion's @Provides methods build the
 * helpers that these screens need, many of them from smaller use cases that are created right
 * here. PreorderScreensModule is included, so any component that installs this module also gets
 * that module's bindings, and a binding defined in both is a compile-time duplicate.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs

import androidx.appcompat.app.AppCompatActivity
import android.content.Context
import norlator.mobile.wub.de.apothekeelixier.modules.barcode.business.BarcodeManager
import norlator.mobile.wub.de.apothekeelixier.modules.photo.business.PhotoManager
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.cart.OutOfDistributionDialog
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.extractors.DrugSubtitleExtractor
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.extractors.DrugSubtitleFormatter
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.mydrugs.AddDrugsEnabledMenu
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.mydrugs.DrawerItemModel
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.mydrugs.DrugSelectFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.mydrugs.MyDrugsFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.mydrugs.MyDrugsListFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.leaflet.LeafletListFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.leaflet.LeafletRootViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.leaflet.RecentLeafletsFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.leaflet.RecentLeafletsViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.mydrugs.MyDrugsMenu
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.mydrugs.MyDrugsViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.items.DrugListSelection
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.items.LoadFavouriteItemsUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.list.DrugListLoader
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.pdf.PdfCreationManager
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.search.DrugSearchFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.search.DrugSearchViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.search.usecases.RequestDrugDetailsUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.search.usecases.SearchDrugByQueryUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.share.DrugTextShareController
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.share.PdfShareController
import norlator.mobile.wub.de.apothekeelixier.analytics.tracking.drugsearch.DrugSearchTrackingManager
import norlator.mobile.wub.de.apothekeelixier.domain.usecases.CurrentPharmacyUseCase
import norlator.mobile.wub.de.apothekeelixier.modules.drug.endpoints.DrugService
import norlator.mobile.wub.de.apothekeelixier.utils.PznValidator
import androidx.lifecycle.ViewModel
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import dagger.multibindings.IntoMap
import norlator.mobile.wub.de.apothekeelixier.dagger.viewmodel.ViewModelKey
import norlator.mobile.wub.de.apothekeelixier.domain.usecases.AddItemToCartUseCase
import norlator.mobile.wub.de.apothekeelixier.modules.drug.business.DrugManager
import norlator.mobile.wub.de.apothekeelixier.modules.drug.persistence.ItemStore
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.business.PreorderManager
import norlator.mobile.wub.de.apothekeelixier.ui.ThemeColorApplier
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.create.NoteCreateFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.create.NoteCreateViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.create.PhotoCreateFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.create.PhotoCreateViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.extractors.PreorderBlockedDialog
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.details.DrugDetailsFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.details.DrugDetailsViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.details.NoteDetailsFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.details.NoteDetailsViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.details.PhotoDetailsFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.details.PhotoDetailsViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.details.PhotoOptionDialog
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.preorder.PreorderScreensModule
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.items.DrugItemRefresher
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.items.ItemNoteUpdater
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.items.LoadDrugDataByIdUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.items.ReloadDrugItemFromNetworkUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.LegalInfoDialog
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.search.VoiceInputDialog
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.search.VoiceInputViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.rating.ErrorDialogs

/** The injectors of the "my medicines" screens and dialogs, their view models and what these use. */
@Module(includes = [PreorderScreensModule::class])
abstract class DrugsScreensModule {

    @ContributesAndroidInjector
    abstract fun pictureSelectDialog(): PictureSelectDialog

    @ContributesAndroidInjector
    abstract fun voiceInputDialog(): VoiceInputDialog

    @ContributesAndroidInjector
    abstract fun photoOptionDialog(): PhotoOptionDialog

    @ContributesAndroidInjector
    abstract fun noteCreateFragment(): NoteCreateFragment

    @ContributesAndroidInjector
    abstract fun photoCreateFragment(): PhotoCreateFragment

    @ContributesAndroidInjector
    abstract fun drugDetailsFragment(): DrugDetailsFragment

    @ContributesAndroidInjector
    abstract fun noteDetailsFragment(): NoteDetailsFragment

    @ContributesAndroidInjector
    abstract fun photoDetailsFragment(): PhotoDetailsFragment

    /**
     * As everywhere in this module, the return type is what the generated injector serves,
     * whatever the method is called.
     */
    @ContributesAndroidInjector
    abstract fun ratingDialog(): ErrorDialogs

    /**
     * With no modules listed, this injector sees only the bindings of its parent component.
     */
    @ContributesAndroidInjector
    abstract fun drugsFragment(): DrugsFragment

    @ContributesAndroidInjector
    abstract fun myDrugsListFragment(): MyDrugsListFragment

    @ContributesAndroidInjector
    abstract fun myDrugsFragment(): MyDrugsFragment

    @ContributesAndroidInjector
    abstract fun leafletListFragment(): LeafletListFragment

    @ContributesAndroidInjector
    abstract fun recentLeafletsFragment(): RecentLeafletsFragment

    @ContributesAndroidInjector
    abstract fun drugSelectFragment(): DrugSelectFragment

    /**
     * DrugSearchModule is installed only in this fragment's subcomponent. The fragment instance is
     * bound there, which lets the managers below take it as a parameter; nothing outside the
     * search fragment can inject them.
     */
    @ContributesAndroidInjector(modules = [DrugSearchModule::class])
    abstract fun drugSearchFragment(): DrugSearchFragment

    /** What the search does on the search fragment's behalf (its results come back to the fragment). */
    @Module
    class DrugSearchModule {
        /**
         * Unscoped, so each injection point in the search fragment gets a new PhotoManager that is
         * tied to that fragment.
         */
        @Provides
        fun photoManager(fragment: DrugSearchFragment) = PhotoManager(fragment)

        /**
         * BarcodeManager combines the fragment with the PznValidator from the parent graph.
         */
        @Provides
        fun barcodeManager(fragment: DrugSearchFragment, pznValidator: PznValidator) = BarcodeManager(fragment, pznValidator)
    }

    @Binds
    @IntoMap
    @ViewModelKey(MyDrugsViewModel::class)
    abstract fun myDrugsViewModel(viewModel: MyDrugsViewModel): ViewModel

    /**
     * Entered like the view models above, so it is looked up in the same map under its own class.
     */
    @Binds
    @IntoMap
    @ViewModelKey(DrawerItemModel::class)
    abstract fun drawerItemModel(viewModel: DrawerItemModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(LeafletRootViewModel::class)
    abstract fun leafletRootViewModel(viewModel: LeafletRootViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(RecentLeafletsViewModel::class)
    abstract fun recentLeafletsViewModel(viewModel: RecentLeafletsViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(NoteCreateViewModel::class)
    abstract fun noteCreateViewModel(viewModel: NoteCreateViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(PhotoCreateViewModel::class)
    abstract fun photoCreateViewModel(viewModel: PhotoCreateViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(VoiceInputViewModel::class)
    abstract fun voiceInputViewModel(viewModel: VoiceInputViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(DrugDetailsViewModel::class)
    abstract fun drugDetailsViewModel(viewModel: DrugDetailsViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(NoteDetailsViewModel::class)
    abstract fun noteDetailsViewModel(viewModel: NoteDetailsViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(PhotoDetailsViewModel::class)
    abstract fun photoDetailsViewModel(viewModel: PhotoDetailsViewModel): ViewModel

    companion object {

        /**
         * Provided rather than bound because its two use cases are built here from DrugService.
         * Changing DrugSearchViewModel's constructor means changing this call.
         */
        @Provides
        @IntoMap
        @ViewModelKey(DrugSearchViewModel::class)
        fun drugSearchViewModel(drugService: DrugService, currentPharmacyUseCase: CurrentPharmacyUseCase,
                                trackingManager: DrugSearchTrackingManager): ViewModel =
            DrugSearchViewModel(RequestDrugDetailsUseCase(drugService), SearchDrugByQueryUseCase(drugService),
                currentPharmacyUseCase, trackingManager)

        @Provides
        fun drugSubtitleFormatter(subtitleExtractor: DrugSubtitleExtractor, context: Context) =
            DrugSubtitleFormatter(subtitleExtractor, context)

        /**
         * Needs an AppCompatActivity binding in the component that resolves it, so it can be
         * injected only into screens that run inside an activity graph.
         */
        @Provides
        fun outOfDistributionDialog(activity: AppCompatActivity, themer: ThemeColorApplier) = OutOfDistributionDialog(activity, themer)

        /**
         * Unscoped, so the two share controllers below each get their own instance.
         */
        @Provides
        fun loadFavouriteItemsUseCase(itemStore: ItemStore, drugListLoader: DrugListLoader) =
            LoadFavouriteItemsUseCase(itemStore, drugListLoader)

        /**
         * A new DrugListSelection is made for each injection point, so no two of them get the same
         * instance.
         */
        @Provides
        fun drugListSelection() = DrugListSelection()

        /**
         * The only place where MyDrugsMenu is chosen; returning a different implementation changes
         * the menu for everything that injects MyDrugsMenu.
         */
        @Provides
        fun myDrugsMenu(): MyDrugsMenu = AddDrugsEnabledMenu()

        @Provides
        fun drugTextShareController(context: Context, loadFavouriteItemsUseCase: LoadFavouriteItemsUseCase) =
            DrugTextShareController(context, loadFavouriteItemsUseCase)

        /**
         * The PdfCreationManager is built here with the same context instead of being injected.
         */
        @Provides
        fun pdfShareController(context: Context, loadFavouriteItemsUseCase: LoadFavouriteItemsUseCase) =
            PdfShareController(context, loadFavouriteItemsUseCase, PdfCreationManager(context))

        @Provides
        fun addItemToCartUseCase(preorderManager: PreorderManager) = AddItemToCartUseCase(preorderManager)

        /**
         * The refresher gets a network reload built from DrugManager and a local load built from
         * ItemStore, both made here.
         */
        @Provides
        fun drugItemRefresher(drugManager: DrugManager, itemStore: ItemStore) =
            DrugItemRefresher(ReloadDrugItemFromNetworkUseCase(drugManager), LoadDrugDataByIdUseCase(itemStore))

        @Provides
        fun itemNoteUpdater(drugManager: DrugManager) = ItemNoteUpdater(drugManager)

        /**
         * Like the other dialog providers, this one resolves only where an AppCompatActivity is
         * bound.
         */
        @Provides
        fun preorderBlockedDialog(activity: AppCompatActivity, themer: ThemeColorApplier) = PreorderBlockedDialog(activity, themer)

        @Provides
        fun legalInfoDialog(activity: AppCompatActivity, themer: ThemeColorApplier) = LegalInfoDialog(activity, themer)
    }
}
