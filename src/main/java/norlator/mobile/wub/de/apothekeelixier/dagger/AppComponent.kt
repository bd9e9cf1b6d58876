/*
 * Declares the root Dagger graph. It holds the app-wide modules, AndroidSupportInjectionModule for
 * the injector maps that dagger-android uses, and ActivityBindingModule, which hangs the activity
 * subcomponents below it.
 */
package norlator.mobile.wub.de.apothekeelixier.dagger

import dagger.Component
import dagger.android.AndroidInjector
import dagger.android.support.AndroidSupportInjectionModule
import norlator.mobile.wub.de.apothekeelixier.App
import norlator.mobile.wub.de.apothekeelixier.dagger.viewmodel.ViewModelModule
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.ContentModule
import norlator.mobile.wub.de.apothekeelixier.modules.planner.PlannerModule
import norlator.mobile.wub.de.apothekeelixier.ui.settings.PharmacySettingsModule
import javax.inject.Singleton

/** The app's graph: app-wide services here, one subcomponent per activity below. */
@Singleton
@Component(
    modules = [
        AndroidSupportInjectionModule::class,
        AppModule::class,
        NetworkModule::class,
        DatabaseModule::class,
        ViewModelModule::class,
        PharmacySettingsModule::class,
        ContentModule::class,
        PlannerModule::class,
        PharmacySettingsModule::class,
        ActivityBindingModule::class
    ]
)
/**
 * Extending AndroidInjector<App> gives the component inject(App), which fills the App's own
 * injected members.
 */
interface AppComponent : AndroidInjector<App> {

    /**
     * Its create takes the App as a bound instance, which AppModule then exposes as Application
     * and DeviceType.
     */
    @Component.Factory
    interface Factory : AndroidInjector.Factory<App>
}
