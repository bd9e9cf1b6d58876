/*
 * Registers one Dagger-Android injector for each of 25 activity classes: every
 * @ContributesAndroidInjector method produces a subcomponent whose factory receives the activity
 * instance when that activity asks to be injected. Inside each subcomponent, the activity's own
 * nested binding module exposes that instance as AppCompatActivity, so the shared modules listed
 * beside it can depend on AppCompatActivity without knowing the concrete class. All 25 lists carry
 * the same five shared modules, and three activities add one more module of their own. Adding an
 * activity takes one injector method here plus one nested binding module, both naming the same
 * class.
 */
package norlator.mobile.wub.de.apothekeelixier.dagger

import androidx.appcompat.app.AppCompatActivity
import dagger.Binds
import dagger.Module
import dagger.android.ContributesAndroidInjector
import norlator.mobile.wub.de.apothekeelixier.dagger.activity.ActivityModule
import norlator.mobile.wub.de.apothekeelixier.dagger.activity.ActivityScreensModule
import norlator.mobile.wub.de.apothekeelixier.dagger.activity.FragmentBindingModule
import norlator.mobile.wub.de.apothekeelixier.modules.onboarding.OnboardingActivity
import norlator.mobile.wub.de.apothekeelixier.modules.onboarding.OnboardingActivityL
import norlator.mobile.wub.de.apothekeelixier.ui.StopActivity
import norlator.mobile.wub.de.apothekeelixier.ui.ThemeModule
import norlator.mobile.wub.de.apothekeelixier.ui.ar.ArActivity
import norlator.mobile.wub.de.apothekeelixier.ui.ar.ArScreenModule
import norlator.mobile.wub.de.apothekeelixier.ui.ar.ArTutorialActivity
import norlator.mobile.wub.de.apothekeelixier.ui.ar.ArTutorialPageFragment
import norlator.mobile.wub.de.apothekeelixier.ui.arvideo.ArVideoActivity
import norlator.mobile.wub.de.apothekeelixier.ui.barcode.BarcodeActivity
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.DebugActivity
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.details.DrugDetailsActivity
import norlator.mobile.wub.de.apothekeelixier.ui.kiosk.KioskActivity
import norlator.mobile.wub.de.apothekeelixier.ui.main.MainActivity
import norlator.mobile.wub.de.apothekeelixier.ui.main.MainActivityL
import norlator.mobile.wub.de.apothekeelixier.ui.pharmacysearch.PharmacySearchActivity
import norlator.mobile.wub.de.apothekeelixier.ui.pharmacysearch.PharmacySearchActivityL
import norlator.mobile.wub.de.apothekeelixier.ui.pharmacysearchhelp.PharmacySearchHelpActivity
import norlator.mobile.wub.de.apothekeelixier.ui.settings.PharmacySettingsScreensModule
import norlator.mobile.wub.de.apothekeelixier.ui.start.StartActivity
import norlator.mobile.wub.de.apothekeelixier.ui.video.VideoActivity
import norlator.mobile.wub.de.apothekeelixier.ui.norlator.issue.IssueActivity
import norlator.mobile.wub.de.apothekeelixier.ui.norlator.issue.IssueScreensModule
import norlator.mobile.wub.de.apothekeelixier.ui.new_norlator.issue.IssueActivityV2
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.AddToCartActivity
import norlator.mobile.wub.de.apothekeelixier.ui.articledetails.ArticleDetailsActivity
import norlator.mobile.wub.de.apothekeelixier.ui.EmergencyDetailsPharmacyActivity
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.ReminderDetailsActivity
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.InteractionDetailsActivity
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.cartcontents.phone.CartContentsActivity

/**
 * One injector per activity: its subcomponent gets the activity bound as AppCompatActivity, the activity-wide modules
 * and the injectors of its fragments.
 */
@Module
abstract class ActivityBindingModule {

    /**
     * The first module in each list binds this activity. The other five repeat in every list
     * because sibling subcomponents share no bindings with one another, so each activity builds
     * its own set from them, and a module left out of one list is missing for that activity alone.
     */
    @ContributesAndroidInjector(
        modules = [StartActivityBinding::class, ActivityModule::class, ActivityScreensModule::class, ThemeModule::class,
            PharmacySettingsScreensModule::class, FragmentBindingModule::class]
    )
    /**
     * Injectors are looked up by the exact runtime class of the activity, so only StartActivity
     * itself is covered here; a subclass or a new activity without its own method fails to inject
     * at runtime because no factory is bound for it.
     */
    abstract fun startActivity(): StartActivity

    @ContributesAndroidInjector(
        modules = [MainActivityBinding::class, ActivityModule::class, ActivityScreensModule::class, ThemeModule::class,
            PharmacySettingsScreensModule::class, FragmentBindingModule::class]
    )
    /**
     * MainActivity and MainActivityL are separate classes, so each needs an entry of its own.
     * Their two lists differ only in the binding module, which decides which instance
     * AppCompatActivity resolves to.
     */
    abstract fun mainActivity(): MainActivity

    @ContributesAndroidInjector(
        modules = [MainActivityLBinding::class, ActivityModule::class, ActivityScreensModule::class, ThemeModule::class,
            PharmacySettingsScreensModule::class, FragmentBindingModule::class]
    )
    /**
     * Here AppCompatActivity resolves to the MainActivityL instance, through MainActivityLBinding.
     */
    abstract fun mainActivityL(): MainActivityL

    @ContributesAndroidInjector(
        modules = [OnboardingActivityBinding::class, ActivityModule::class, ActivityScreensModule::class, ThemeModule::class,
            PharmacySettingsScreensModule::class, FragmentBindingModule::class]
    )
    /**
     * The onboarding pair follows the same scheme. Putting both OnboardingActivityBinding and
     * OnboardingActivityLBinding into one list would bind AppCompatActivity twice, which Dagger
     * rejects when it builds the graph.
     */
    abstract fun onboardingActivity(): OnboardingActivity

    @ContributesAndroidInjector(
        modules = [OnboardingActivityLBinding::class, ActivityModule::class, ActivityScreensModule::class, ThemeModule::class,
            PharmacySettingsScreensModule::class, FragmentBindingModule::class]
    )
    abstract fun onboardingActivityL(): OnboardingActivityL

    @ContributesAndroidInjector(
        modules = [PharmacySearchActivityBinding::class, ActivityModule::class, ActivityScreensModule::class, ThemeModule::class,
            PharmacySettingsScreensModule::class, FragmentBindingModule::class]
    )
    /**
     * PharmacySearchActivity and its L counterpart below form a third such pair; their lists match
     * except for the binding module.
     */
    abstract fun pharmacySearchActivity(): PharmacySearchActivity

    @ContributesAndroidInjector(
        modules = [PharmacySearchActivityLBinding::class, ActivityModule::class, ActivityScreensModule::class, ThemeModule::class,
            PharmacySettingsScreensModule::class, FragmentBindingModule::class]
    )
    abstract fun pharmacySearchActivityL(): PharmacySearchActivityL

    @ContributesAndroidInjector(
        modules = [PharmacySearchHelpActivityBinding::class, ActivityModule::class, ActivityScreensModule::class, ThemeModule::class,
            PharmacySettingsScreensModule::class, FragmentBindingModule::class]
    )
    abstract fun pharmacySearchHelpActivity(): PharmacySearchHelpActivity

    @ContributesAndroidInjector(
        modules = [StopActivityBinding::class, ActivityModule::class, ActivityScreensModule::class, ThemeModule::class,
            PharmacySettingsScreensModule::class, FragmentBindingModule::class]
    )
    abstract fun stopActivity(): StopActivity

    @ContributesAndroidInjector(
        modules = [KioskActivityBinding::class, ActivityModule::class, ActivityScreensModule::class, ThemeModule::class,
            PharmacySettingsScreensModule::class, FragmentBindingModule::class]
    )
    abstract fun kioskActivity(): KioskActivity

    /**
     * ArScreenModule appears in this list alone, so its bindings reach ArActivity and whatever it
     * injects, but not ArVideoActivity or ArTutorialActivity, whose lists lack it.
     */
    @ContributesAndroidInjector(
        modules = [ArActivityBinding::class, ArScreenModule::class, ActivityModule::class, ActivityScreensModule::class, ThemeModule::class,
            PharmacySettingsScreensModule::class, FragmentBindingModule::class]
    )
    abstract fun arActivity(): ArActivity

    @ContributesAndroidInjector(
        modules = [ArTutorialActivityBinding::class, ActivityModule::class, ActivityScreensModule::class, ThemeModule::class,
            PharmacySettingsScreensModule::class, FragmentBindingModule::class, ArTutorialPages::class]
    )
    /**
     * ArTutorialPages binds nothing itself. It nests an injector for ArTutorialPageFragment inside
     * this subcomponent, so the page's subcomponent is a child that also sees AppCompatActivity as
     * the ArTutorialActivity instance.
     */
    abstract fun arTutorialActivity(): ArTutorialActivity

    @ContributesAndroidInjector(
        modules = [ArVideoActivityBinding::class, ActivityModule::class, ActivityScreensModule::class, ThemeModule::class,
            PharmacySettingsScreensModule::class, FragmentBindingModule::class]
    )
    abstract fun arVideoActivity(): ArVideoActivity

    @ContributesAndroidInjector(
        modules = [BarcodeActivityBinding::class, ActivityModule::class, ActivityScreensModule::class, ThemeModule::class,
            PharmacySettingsScreensModule::class, FragmentBindingModule::class]
    )
    abstract fun barcodeActivity(): BarcodeActivity

    @ContributesAndroidInjector(
        modules = [DebugActivityBinding::class, ActivityModule::class, ActivityScreensModule::class, ThemeModule::class,
            PharmacySettingsScreensModule::class, FragmentBindingModule::class]
    )
    abstract fun debugActivity(): DebugActivity

    @ContributesAndroidInjector(
        modules = [DrugDetailsActivityBinding::class, ActivityModule::class, ActivityScreensModule::class, ThemeModule::class,
            PharmacySettingsScreensModule::class, FragmentBindingModule::class]
    )
    abstract fun drugDetailsActivity(): DrugDetailsActivity

    @ContributesAndroidInjector(
        modules = [VideoActivityBinding::class, ActivityModule::class, ActivityScreensModule::class, ThemeModule::class,
            PharmacySettingsScreensModule::class, FragmentBindingModule::class]
    )
    abstract fun videoActivity(): VideoActivity

    @ContributesAndroidInjector(
        modules = [IssueActivityBinding::class, ActivityModule::class, ActivityScreensModule::class, ThemeModule::class,
            PharmacySettingsScreensModule::class, FragmentBindingModule::class, IssueScreensModule::class]
    )
    /**
     * IssueScreensModule is added only to this list. IssueActivityV2 below, a separate class with
     * its own injector, gets just the five shared modules, so bindings from IssueScreensModule are
     * not available there.
     */
    abstract fun issueActivity(): IssueActivity

    @ContributesAndroidInjector(
        modules = [IssueActivityV2Binding::class, ActivityModule::class, ActivityScreensModule::class, ThemeModule::class,
            PharmacySettingsScreensModule::class, FragmentBindingModule::class]
    )
    abstract fun issueActivityV2(): IssueActivityV2

    @ContributesAndroidInjector(
        modules = [AddToCartActivityBinding::class, ActivityModule::class, ActivityScreensModule::class, ThemeModule::class,
            PharmacySettingsScreensModule::class, FragmentBindingModule::class]
    )
    /**
     * AddToCartActivity and the four entries after it carry only their binding module and the five
     * shared modules, like most entries.
     */
    abstract fun addToCartActivity(): AddToCartActivity

    @ContributesAndroidInjector(
        modules = [ArticleDetailsActivityBinding::class, ActivityModule::class, ActivityScreensModule::class, ThemeModule::class,
            PharmacySettingsScreensModule::class, FragmentBindingModule::class]
    )
    abstract fun articleDetailsActivity(): ArticleDetailsActivity

    @ContributesAndroidInjector(
        modules = [EmergencyDetailsPharmacyActivityBinding::class, ActivityModule::class, ActivityScreensModule::class,
            ThemeModule::class, PharmacySettingsScreensModule::class, FragmentBindingModule::class]
    )
    abstract fun emergencyDetailsPharmacyActivity(): EmergencyDetailsPharmacyActivity

    @ContributesAndroidInjector(
        modules = [ReminderDetailsActivityBinding::class, ActivityModule::class, ActivityScreensModule::class,
            ThemeModule::class, PharmacySettingsScreensModule::class, FragmentBindingModule::class]
    )
    abstract fun reminderDetailsActivity(): ReminderDetailsActivity

    @ContributesAndroidInjector(
        modules = [InteractionDetailsActivityBinding::class, ActivityModule::class, ActivityScreensModule::class,
            ThemeModule::class, PharmacySettingsScreensModule::class, FragmentBindingModule::class]
    )
    abstract fun interactionDetailsActivity(): InteractionDetailsActivity

    @ContributesAndroidInjector(
        modules = [CartContentsActivityBinding::class, ActivityModule::class, ActivityScreensModule::class,
            ThemeModule::class, PharmacySettingsScreensModule::class, FragmentBindingModule::class]
    )
    /**
     * This is the last injector. The nested binding modules below follow the same order as these
     * methods, with ArTutorialPages placed right after the tutorial's binding module.
     */
    abstract fun cartContentsActivity(): CartContentsActivity

    @Module
    abstract class StartActivityBinding {
        /**
         * The parameter type must be the activity of the entry that lists this module, since that
         * instance is the only one bound in the subcomponent. Listed anywhere else, the module
         * would ask for a StartActivity that nothing provides, and the graph would not build.
         */
        @Binds
        abstract fun activity(activity: StartActivity): AppCompatActivity
    }

    @Module
    abstract class MainActivityBinding {
        @Binds
        abstract fun activity(activity: MainActivity): AppCompatActivity
    }

    @Module
    abstract class MainActivityLBinding {
        @Binds
        abstract fun activity(activity: MainActivityL): AppCompatActivity
    }

    @Module
    abstract class OnboardingActivityBinding {
        @Binds
        abstract fun activity(activity: OnboardingActivity): AppCompatActivity
    }

    @Module
    abstract class OnboardingActivityLBinding {
        @Binds
        abstract fun activity(activity: OnboardingActivityL): AppCompatActivity
    }

    @Module
    abstract class PharmacySearchActivityBinding {
        @Binds
        abstract fun activity(activity: PharmacySearchActivity): AppCompatActivity
    }

    @Module
    abstract class PharmacySearchActivityLBinding {
        @Binds
        abstract fun activity(activity: PharmacySearchActivityL): AppCompatActivity
    }

    @Module
    abstract class PharmacySearchHelpActivityBinding {
        @Binds
        abstract fun activity(activity: PharmacySearchHelpActivity): AppCompatActivity
    }

    @Module
    abstract class StopActivityBinding {
        @Binds
        abstract fun activity(activity: StopActivity): AppCompatActivity
    }

    @Module
    abstract class KioskActivityBinding {
        @Binds
        abstract fun activity(activity: KioskActivity): AppCompatActivity
    }

    @Module
    abstract class ArActivityBinding {
        /**
         * Because it sits in the same list as ArScreenModule, any ArScreenModule binding that asks
         * for AppCompatActivity receives the ArActivity instance.
         */
        @Binds
        abstract fun activity(activity: ArActivity): AppCompatActivity
    }

    @Module
    abstract class ArTutorialActivityBinding {
        @Binds
        abstract fun activity(activity: ArTutorialActivity): AppCompatActivity
    }

    @Module
    abstract class ArTutorialPages {
        /**
         * Without a modules argument, the fragment's own subcomponent adds nothing. Whatever the
         * page injects comes from its parent, ArTutorialActivity's subcomponent, and in this file
         * the page's injector is registered only there.
         */
        @ContributesAndroidInjector
        abstract fun arTutorialPageFragment(): ArTutorialPageFragment
    }

    @Module
    abstract class ArVideoActivityBinding {
        @Binds
        abstract fun activity(activity: ArVideoActivity): AppCompatActivity
    }

    @Module
    abstract class BarcodeActivityBinding {
        @Binds
        abstract fun activity(activity: BarcodeActivity): AppCompatActivity
    }

    @Module
    abstract class DebugActivityBinding {
        @Binds
        abstract fun activity(activity: DebugActivity): AppCompatActivity
    }

    @Module
    abstract class DrugDetailsActivityBinding {
        @Binds
        abstract fun activity(activity: DrugDetailsActivity): AppCompatActivity
    }

    @Module
    abstract class VideoActivityBinding {
        @Binds
        abstract fun activity(activity: VideoActivity): AppCompatActivity
    }

    @Module
    abstract class IssueActivityBinding {
        /**
         * This binds IssueActivity, not IssueActivityV2. Even if the two classes shared a base
         * type, each would still need its own binding, because injectors are keyed by exact class.
         */
        @Binds
        abstract fun activity(activity: IssueActivity): AppCompatActivity
    }

    @Module
    abstract class IssueActivityV2Binding {
        @Binds
        abstract fun activity(activity: IssueActivityV2): AppCompatActivity
    }

    @Module
    abstract class AddToCartActivityBinding {
        @Binds
        abstract fun activity(activity: AddToCartActivity): AppCompatActivity
    }

    @Module
    abstract class ArticleDetailsActivityBinding {
        @Binds
        abstract fun activity(activity: ArticleDetailsActivity): AppCompatActivity
    }

    @Module
    abstract class EmergencyDetailsPharmacyActivityBinding {
        @Binds
        abstract fun activity(activity: EmergencyDetailsPharmacyActivity): AppCompatActivity
    }

    @Module
    abstract class ReminderDetailsActivityBinding {
        @Binds
        abstract fun activity(activity: ReminderDetailsActivity): AppCompatActivity
    }

    @Module
    abstract class InteractionDetailsActivityBinding {
        @Binds
        abstract fun activity(activity: InteractionDetailsActivity): AppCompatActivity
    }

    @Module
    abstract class CartContentsActivityBinding {
        /**
         * This is the last of the 25 binding modules, one for each injector above, and only
         * CartContentsActivity's list includes it.
         */
        @Binds
        abstract fun activity(activity: CartContentsActivity): AppCompatActivity
    }
}
