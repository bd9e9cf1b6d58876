/*
 * Supplies the per-activity objects that need the current AppCompatActivity, which the activity's
 * own graph binds. These are the external app launcher, two start error screens and the navigation
 * drawer chain. Every provider is unscoped, so each injection point gets a new instance. The
 * drawer chain runs from NavigationDrawerItemsBuilder and PharmacyNavigator into
 * NavigationDrawerController, which also takes the app-wide DeviceType, PharmacyManager and
 * ThemeColorApplier.
 */
package norlator.mobile.wub.de.apothekeelixier.dagger.activity

import androidx.appcompat.app.AppCompatActivity
import dagger.Module
import dagger.Provides
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.business.PharmacyManager
import norlator.mobile.wub.de.apothekeelixier.modules.user.business.UserManager
import norlator.mobile.wub.de.apothekeelixier.services.tracking.business.TrackingManager
import norlator.mobile.wub.de.apothekeelixier.ui.ThemeColorApplier
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.NavigationDrawerInflater
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.KnowledgeScreensNavigation
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.NavigationDrawerController
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.PharmacyNavigator
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.PharmacyServicesNavigation
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.SpecialOffersNavigation
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.TrackedOpenPharmacyNavigation
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.drugscreens.DrugScreensNavigation
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.emergency.EmergencyPharmacyNavigation
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.settings.SettingsNavigation
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.NavigationDrawerItemsBuilder
import norlator.mobile.wub.de.apothekeelixier.ui.start.AvoMigrationProblemScreen
import norlator.mobile.wub.de.apothekeelixier.ui.start.PharmacyDownloadErrorScreen
import norlator.mobile.wub.de.apothekeelixier.utils.ExternalAppLauncher

/** The screens, launchers and drawer parts each activity builds for itself; beside ActivityModule in every activity. */
@Module
object ActivityScreensModule {

    /**
     * Built from the activity passed in; PharmacyNavigator receives this launcher as its
     * intentActions.
     */
    @Provides
    fun externalAppLauncher(activity: AppCompatActivity): ExternalAppLauncher = ExternalAppLauncher(activity)

    /**
     * Created from the activity on each request, so two injection points receive two separate
     * screens.
     */
    @Provides
    fun pharmacyDownloadErrorScreen(activity: AppCompatActivity): PharmacyDownloadErrorScreen =
        PharmacyDownloadErrorScreen(activity)

    /**
     * Same pattern as the download error screen: one new instance per injection.
     */
    @Provides
    fun avoMigrationProblemScreen(activity: AppCompatActivity): AvoMigrationProblemScreen =
        AvoMigrationProblemScreen(activity)

    /** The drawer with the library and settings groups. */
    @Provides
    fun itemsInflater(): NavigationDrawerInflater = NavigationDrawerItemsBuilder()

    /** The navigator of the activity's drawer, screens and navigation restorer. */
    @Provides
    fun pharmacyNavigator(
        activity: AppCompatActivity,
        intentActions: ExternalAppLauncher,
        deviceType: DeviceType,
        trackingManager: TrackingManager,
        userManager: UserManager,
        themer: ThemeColorApplier,
        knowledgeScreensNavigation: KnowledgeScreensNavigation,
        settingsNavigation: SettingsNavigation,
        specialOffersNavigation: SpecialOffersNavigation,
        emergencyPharmacyNavigation: EmergencyPharmacyNavigation,
        drugScreensNavigation: DrugScreensNavigation,
        pharmacyServicesNavigation: PharmacyServicesNavigation,
        trackedOpenPharmacyNavigation: TrackedOpenPharmacyNavigation
    ): PharmacyNavigator = PharmacyNavigator(
        activity, intentActions, deviceType, trackingManager, userManager, themer, knowledgeScreensNavigation,
        settingsNavigation, specialOffersNavigation, emergencyPharmacyNavigation, drugScreensNavigation,
        pharmacyServicesNavigation, trackedOpenPharmacyNavigation
    )

    /**
     * Takes its PharmacyNavigator from the pharmacyNavigator provider above. Since that provider
     * is unscoped, this navigator is a different instance from one injected elsewhere in the same
     * activity, and each has its own ExternalAppLauncher.
     */
    @Provides
    fun navigationDrawerController(
        deviceType: DeviceType,
        navigationHelper: PharmacyNavigator,
        pharmacyManager: PharmacyManager,
        themer: ThemeColorApplier,
        itemsInflater: NavigationDrawerInflater
    ): NavigationDrawerController =
        NavigationDrawerController(deviceType, navigationHelper, pharmacyManager, themer, itemsInflater)
}
