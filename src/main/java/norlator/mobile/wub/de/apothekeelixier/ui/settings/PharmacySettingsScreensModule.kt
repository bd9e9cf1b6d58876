/*
 * Declares the per-activity bindings of these screens for Dagger. Each @ContributesAndroidInjector
 * method makes Dagger generate a subcomponent that injects that fragment. Each @Binds @IntoMap
 * method adds a view model to the map keyed by its class. The companion's @Provides methods build
 * helpers around the current activity, so the module only resolves in a graph that binds
 * AppCompatActivity. None of those providers is scoped, so every injection point gets a fresh
 * instance.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.settings

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import dagger.Binds
import dagger.Module
import dagger.Provides
import norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy.ChangePharmacyNavigator
import norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy.ChangePharmacyScreenNavigation
import dagger.android.ContributesAndroidInjector
import dagger.multibindings.IntoMap
import norlator.mobile.wub.de.apothekeelixier.cache.ImprintCache
import norlator.mobile.wub.de.apothekeelixier.cache.PrivacyCache
import norlator.mobile.wub.de.apothekeelixier.dagger.viewmodel.ViewModelKey
import norlator.mobile.wub.de.apothekeelixier.ui.appdialogs.IndividualAppDialog
import norlator.mobile.wub.de.apothekeelixier.ui.appdialogs.PharmacyDetailsViewModel
import norlator.mobile.wub.de.apothekeelixier.utils.ExternalAppLauncher
import norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy.ChangePharmacyViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy.ChangePharmacyVisibilityCallbacks
import norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy.ClusterManagerBuilder
import norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy.CouldNotLoadOnlineDataScreen
import norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy.MarkerOptionsGenerator
import norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy.createMarkerIconFactory
import norlator.mobile.wub.de.apothekeelixier.ui.emergency.EmergencyPharmacyListFragment
import norlator.mobile.wub.de.apothekeelixier.ui.emergency.EmergencyPharmacyViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.emergency.PharmacyDetailsFragment
import norlator.mobile.wub.de.apothekeelixier.ui.legal.LegalFragment
import norlator.mobile.wub.de.apothekeelixier.ui.legal.LegalViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.datatransfer.BackupSafAccess
import norlator.mobile.wub.de.apothekeelixier.ui.datatransfer.DataTransferViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.datatransfer.usecase.BackupDataUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.datatransfer.usecase.ImportDataUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.pharmacyservices.PharmacyServicesViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.pharmacyservices.ServicesViewModel
import norlator.mobile.wub.de.apothekeelixier.utils.AppPreferences
import norlator.mobile.wub.de.apothekeelixier.modules.security.business.pattern.PatternEnterFragment
import norlator.mobile.wub.de.apothekeelixier.modules.security.business.pattern.PatternInitFragment
import norlator.mobile.wub.de.apothekeelixier.modules.security.business.pin.PinEnterFragment
import norlator.mobile.wub.de.apothekeelixier.modules.security.business.pin.PinInitFragment
import norlator.mobile.wub.de.apothekeelixier.modules.security.business.touch.TouchEnterDialogFragment
import norlator.mobile.wub.de.apothekeelixier.ui.ThemeColorApplier
import norlator.mobile.wub.de.apothekeelixier.ui.about.AboutFragment
import norlator.mobile.wub.de.apothekeelixier.ui.datatransfer.ExportSettingsFragment
import norlator.mobile.wub.de.apothekeelixier.ui.datatransfer.ContactButtonsFragment
import norlator.mobile.wub.de.apothekeelixier.ui.datatransfer.SettingsListFragment
import norlator.mobile.wub.de.apothekeelixier.ui.datatransfer.MasterSettingsFragment
import norlator.mobile.wub.de.apothekeelixier.ui.datatransfer.SecuritySettingsFragment
import norlator.mobile.wub.de.apothekeelixier.ui.actioninformation.ActionDialogFragment
import norlator.mobile.wub.de.apothekeelixier.ui.actioninformation.ActionDialogLauncher
import norlator.mobile.wub.de.apothekeelixier.ui.userdata.UserDataFragment
import norlator.mobile.wub.de.apothekeelixier.ui.userdata.UserDataViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.makereservation.InsuranceNumberHelpFragment
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.ReminderDetailsFragment
import norlator.mobile.wub.de.apothekeelixier.ui.datatransfer.ImportPasswordDialog
import norlator.mobile.wub.de.apothekeelixier.ui.emergency.EmergencyMapFragment
import norlator.mobile.wub.de.apothekeelixier.ui.tracking.TrackingFragment
import norlator.mobile.wub.de.apothekeelixier.domain.usecases.RemindersCalendarText
import norlator.mobile.wub.de.apothekeelixier.ui.developer.DeveloperFragment
import norlator.mobile.wub.de.apothekeelixier.ui.developer.DeveloperViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.schedule.GetAllRemindersListItemsUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.emergency.EmergencyPharmacyFragment
import norlator.mobile.wub.de.apothekeelixier.ui.pharmacyservices.PharmacyServicesFragment
import norlator.mobile.wub.de.apothekeelixier.ui.pharmacyservices.PharmacyServicesListFragment

/**
 * The screens, view models, navigators and map helpers of the pharmacy choice, emergency pharmacies, services and
 * settings that each activity builds for itself; beside ActivityModule in every activity.
 */
@Module
abstract class PharmacySettingsScreensModule {

    @ContributesAndroidInjector
    internal abstract fun emergencyPharmacyListFragment(): EmergencyPharmacyListFragment

    @ContributesAndroidInjector
    abstract fun emergencyPharmacyDetailsFragment(): PharmacyDetailsFragment

    @ContributesAndroidInjector
    abstract fun legalFragment(): LegalFragment

    /**
     * The full name is needed because the emergency PharmacyDetailsFragment is imported under the
     * same simple name. They are two different fragment classes, each with its own injector.
     */
    @ContributesAndroidInjector
    abstract fun changePharmacyDetailsFragment(): norlator.mobile.wub.de.apothekeelixier.ui.appdialogs.PharmacyDetailsFragment

    @ContributesAndroidInjector
    abstract fun emergencyMapFragment(): EmergencyMapFragment

    @ContributesAndroidInjector
    abstract fun aboutFragment(): AboutFragment

    @ContributesAndroidInjector
    abstract fun trackingFragment(): TrackingFragment

    @ContributesAndroidInjector
    abstract fun exportSettingsFragment(): ExportSettingsFragment

    /**
     * The PIN and pattern enter fragments registered here are the same classes whose newInstance
     * factories PharmacySettingsModule hands to the security strategies.
     */
    @ContributesAndroidInjector
    abstract fun pinEnterFragment(): PinEnterFragment

    @ContributesAndroidInjector
    abstract fun pinInitFragment(): PinInitFragment

    @ContributesAndroidInjector
    abstract fun touchEnterDialogFragment(): TouchEnterDialogFragment

    @ContributesAndroidInjector
    abstract fun patternEnterFragment(): PatternEnterFragment

    @ContributesAndroidInjector
    abstract fun patternInitFragment(): PatternInitFragment

    @ContributesAndroidInjector
    abstract fun emergencyPharmacyFragment(): EmergencyPharmacyFragment

    @ContributesAndroidInjector
    abstract fun pharmacyServicesFragment(): PharmacyServicesFragment

    /**
     * This is the fragment type that ServiceItemViewHolderFactory takes as a constructor argument.
     */
    @ContributesAndroidInjector
    abstract fun pharmacyServicesListFragment(): PharmacyServicesListFragment

    @ContributesAndroidInjector
    abstract fun developerFragment(): DeveloperFragment

    @ContributesAndroidInjector
    abstract fun settingsListFragment(): SettingsListFragment

    @ContributesAndroidInjector
    abstract fun contactButtonsFragment(): ContactButtonsFragment

    @ContributesAndroidInjector
    abstract fun actionDialogFragment(): ActionDialogFragment

    @ContributesAndroidInjector
    abstract fun securitySettingsFragment(): SecuritySettingsFragment

    @ContributesAndroidInjector
    abstract fun userDataFragment(): UserDataFragment

    /**
     * These fragments belong to the drug screens but get their injectors from this module, so they
     * are injectable wherever the module is included.
     */
    @ContributesAndroidInjector
    abstract fun insuranceNumberHelpFragment(): InsuranceNumberHelpFragment

    @ContributesAndroidInjector
    abstract fun masterSettingsFragment(): MasterSettingsFragment

    @ContributesAndroidInjector
    abstract fun reminderDetailsFragment(): ReminderDetailsFragment

    @Binds
    @IntoMap
    @ViewModelKey(ChangePharmacyViewModel::class)
    abstract fun changePharmacyViewModel(viewModel: ChangePharmacyViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(EmergencyPharmacyViewModel::class)
    abstract fun emergencyPharmacyViewModel(viewModel: EmergencyPharmacyViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(LegalViewModel::class)
    abstract fun legalViewModel(viewModel: LegalViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(PharmacyServicesViewModel::class)
    abstract fun pharmacyServicesViewModel(viewModel: PharmacyServicesViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(ServicesViewModel::class)
    abstract fun servicesViewModel(viewModel: ServicesViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(PharmacyDetailsViewModel::class)
    abstract fun pharmacyDetailsViewModel(viewModel: PharmacyDetailsViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(DeveloperViewModel::class)
    abstract fun developerViewModel(viewModel: DeveloperViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(UserDataViewModel::class)
    abstract fun userDataViewModel(viewModel: UserDataViewModel): ViewModel

    companion object {

        /**
         * Provided rather than bound: DataTransferViewModel is built here by calling its
         * constructor directly, but it joins the same map under its class key.
         */
        @Provides
        @IntoMap
        @ViewModelKey(DataTransferViewModel::class)
        fun dataTransferViewModel(
            backupDataUseCase: BackupDataUseCase,
            importDataUseCase: ImportDataUseCase,
            appPreferences: AppPreferences
        ): ViewModel = DataTransferViewModel(backupDataUseCase, importDataUseCase, appPreferences)

        /**
         * Holds the current activity, so each activity's graph builds its own dialog helper.
         */
        @Provides
        fun individualAppDialog(activity: AppCompatActivity, externalAppLauncher: ExternalAppLauncher): IndividualAppDialog =
            IndividualAppDialog(activity, externalAppLauncher)

        /**
         * ThemeColorApplier is not provided in this module and comes from another module in the
         * graph.
         */
        @Provides
        fun importPasswordDialog(activity: AppCompatActivity, themer: ThemeColorApplier): ImportPasswordDialog =
            ImportPasswordDialog(activity, themer)

        /**
         * DeviceType comes from elsewhere in the graph and is handed to the launcher together with
         * the activity.
         */
        @Provides
        fun actionDialogLauncher(activity: AppCompatActivity, deviceType: DeviceType): ActionDialogLauncher =
            ActionDialogLauncher(activity, deviceType)

        @Provides
        fun backupSafAccess(activity: AppCompatActivity): BackupSafAccess = BackupSafAccess(activity)

        /**
         * Has no dependencies. Because it is unscoped, each injection point receives its own
         * callbacks object, and two classes injecting it do not share it.
         */
        @Provides
        fun changePharmacyVisibilityCallbacks(): ChangePharmacyVisibilityCallbacks = ChangePharmacyVisibilityCallbacks()

        @Provides
        fun couldNotLoadOnlineDataScreen(activity: AppCompatActivity): CouldNotLoadOnlineDataScreen =
            CouldNotLoadOnlineDataScreen(activity)

        /**
         * createMarkerIconFactory runs on every call, so the cluster manager builder and the
         * marker options generator each get a separate icon factory for the same activity.
         */
        @Provides
        fun clusterManagerBuilder(activity: AppCompatActivity): ClusterManagerBuilder =
            ClusterManagerBuilder(activity, createMarkerIconFactory(activity))

        @Provides
        fun markerOptionsGenerator(activity: AppCompatActivity): MarkerOptionsGenerator =
            MarkerOptionsGenerator(createMarkerIconFactory(activity))

        /**
         * Both caches are rebuilt on each injection from the shared AppPreferences and the current
         * activity.
         */
        @Provides
        fun imprintCache(appPreferences: AppPreferences, activity: AppCompatActivity): ImprintCache =
            ImprintCache(appPreferences, activity)

        @Provides
        fun privacyCache(appPreferences: AppPreferences, activity: AppCompatActivity): PrivacyCache =
            PrivacyCache(appPreferences, activity)

        /**
         * Binds the navigation interface to ChangePharmacyNavigator, built on this activity's
         * support fragment manager, so the navigation acts on that activity's fragments.
         */
        @Provides
        fun changePharmacyScreenNavigation(activity: AppCompatActivity): ChangePharmacyScreenNavigation =
            ChangePharmacyNavigator(activity.supportFragmentManager, activity)

        /**
         * Wraps the reminders list use case. Like the rest, it is unscoped, so each injection
         * builds a new RemindersCalendarText.
         */
        @Provides
        fun remindersCalendarText(reminderItemsUseCase: GetAllRemindersListItemsUseCase): RemindersCalendarText =
            RemindersCalendarText(reminderItemsUseCase)
    }
}
