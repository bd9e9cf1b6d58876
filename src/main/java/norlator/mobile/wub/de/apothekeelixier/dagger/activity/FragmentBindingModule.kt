/*
 * Registers dagger-android injectors for the fragments and dialogs that get their dependencies
 * from the activity graph. Each @ContributesAndroidInjector method makes a subcomponent that is a
 * child of the activity subcomponent installing this module, so the fragment sees the activity's
 * bindings as well as the app-wide ones. The included area modules add their own screens in the
 * same way.
 */
package norlator.mobile.wub.de.apothekeelixier.dagger.activity

import dagger.Module
import dagger.android.ContributesAndroidInjector
import norlator.mobile.wub.de.apothekeelixier.modules.onboarding.OnboardingPageFragment
import norlator.mobile.wub.de.apothekeelixier.ui.PhotoDialogFragment
import norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy.ChangePharmacyFragment
import norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy.ChangePharmacyFragment2
import norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy.ChangePharmacyFragment3
import norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy.NoPharmacyDialog
import norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy.NoReservationDialog
import norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy.NoSubscriptionDialog
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.RemindersScreensModule
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.InteractionScreensModule
import norlator.mobile.wub.de.apothekeelixier.ui.homescreen.HomeScreenFragment
import norlator.mobile.wub.de.apothekeelixier.ui.knowledge.ContentScreensModule
import norlator.mobile.wub.de.apothekeelixier.ui.start.AvoMigrationFragment
import norlator.mobile.wub.de.apothekeelixier.ui.start.SplashDialogFragment
import norlator.mobile.wub.de.apothekeelixier.ui.upgrade.UpgradeAppDialog
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.MigrationProgressDialog
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.DrugsScreensModule

/** The injectors of the fragments and dialogs that no area module registers; beside ActivityModule in every activity. */
@Module(includes = [DrugsScreensModule::class, RemindersScreensModule::class, ContentScreensModule::class,
    InteractionScreensModule::class, norlator.mobile.wub.de.apothekeelixier.ui.specialoffers.SpecialOffersScreensModule::class])
/**
 * A fragment with no injector here or in an included module cannot be injected: dagger-android
 * finds no factory for its class and fails at run time.
 */
abstract class FragmentBindingModule {

    /**
     * These methods are never called. Dagger reads their return types at compile time, and only
     * the type matters, not the method name.
     */
    @ContributesAndroidInjector
    abstract fun splashDialogFragment(): SplashDialogFragment

    @ContributesAndroidInjector
    abstract fun avoMigrationFragment(): AvoMigrationFragment

    @ContributesAndroidInjector
    abstract fun upgradeAppDialog(): UpgradeAppDialog

    @ContributesAndroidInjector
    abstract fun migrationProgressDialog(): MigrationProgressDialog

    @ContributesAndroidInjector
    abstract fun photoDialogFragment(): PhotoDialogFragment

    @ContributesAndroidInjector
    abstract fun onboardingPageFragment(): OnboardingPageFragment

    /**
     * Only HomeScreenFragment's subcomponent installs HomeScreenModule, so those bindings are
     * visible to it and not to the other fragments.
     */
    @ContributesAndroidInjector(modules = [norlator.mobile.wub.de.apothekeelixier.ui.homescreen.HomeScreenModule::class])
    abstract fun homeScreenFragment(): HomeScreenFragment

    /**
     * Named by its full path because DebugKioskFragment is not imported. It is registered like any
     * other fragment, in every build of this source set.
     */
    @ContributesAndroidInjector
    abstract fun debugKioskFragment(): norlator.mobile.wub.de.apothekeelixier.ui.kiosk.DebugKioskFragment

    @ContributesAndroidInjector
    abstract fun changePharmacyFragment3(): ChangePharmacyFragment3

    @ContributesAndroidInjector
    abstract fun changePharmacyFragment(): ChangePharmacyFragment

    @ContributesAndroidInjector
    abstract fun changePharmacyFragment2(): ChangePharmacyFragment2

    @ContributesAndroidInjector
    abstract fun noPharmacyDialog(): NoPharmacyDialog

    @ContributesAndroidInjector
    abstract fun noReservationDialog(): NoReservationDialog

    @ContributesAndroidInjector
    abstract fun noSubscriptionDialog(): NoSubscriptionDialog
}
