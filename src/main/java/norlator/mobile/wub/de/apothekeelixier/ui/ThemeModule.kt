/*
 * Dagger module that builds an activity's pharmacy toolbar styler from its injected managers and
 * policies, then wraps that styler and the activity in the ThemeColorApplier used to colour
 * screens. Neither method has a scope annotation, so each injection point gets a new instance.
 */
package norlator.mobile.wub.de.apothekeelixier.ui

import androidx.appcompat.app.AppCompatActivity
import dagger.Module
import dagger.Provides
import norlator.mobile.wub.de.apothekeelixier.modules.cooperations.CooperationManager
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.business.StyleProvider
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.business.PharmacyManager
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.business.PharmacyToolbarStyler
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.business.ToolbarColorPolicy

/** The pharmacy colours of an activity: its toolbar styler and the themer its screens use. */
@Module
object ThemeModule {

    /**
     * Plain constructor call; every argument must be bound in the injector that installs this
     * module, including the AppCompatActivity.
     */
    @Provides
    fun pharmacyToolbarStyler(
        pharmacyManager: PharmacyManager,
        styleProvider: StyleProvider,
        activity: AppCompatActivity,
        deviceType: DeviceType,
        cooperationManager: CooperationManager,
        toolbarColorPolicy: ToolbarColorPolicy
    ): PharmacyToolbarStyler =
        PharmacyToolbarStyler(pharmacyManager, styleProvider, activity, deviceType, cooperationManager, toolbarColorPolicy)

    /**
     * Takes the styler built by the method above, so both share the same activity.
     */
    @Provides
    fun themeColorApplier(styler: PharmacyToolbarStyler, activity: AppCompatActivity): ThemeColorApplier =
        ThemeColorApplier(styler, activity)
}
