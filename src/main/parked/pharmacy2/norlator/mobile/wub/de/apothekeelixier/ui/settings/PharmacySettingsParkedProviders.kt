package norlator.mobile.wub.de.apothekeelixier.ui.settings

import android.app.Application
import androidx.appcompat.app.AppCompatActivity
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import dagger.Provides
import norlator.mobile.wub.de.apothekeelixier.data.security.persistence.SecurityPersistence
import norlator.mobile.wub.de.apothekeelixier.modules.security.business.SecurityStrategyProvider
import norlator.mobile.wub.de.apothekeelixier.modules.security.business.pattern.PatternSecurityStrategy
import norlator.mobile.wub.de.apothekeelixier.modules.security.business.pin.PinSecurityStrategy
import norlator.mobile.wub.de.apothekeelixier.modules.security.business.touch.TouchAuthController
import norlator.mobile.wub.de.apothekeelixier.modules.security.domain.SecurityStrategyType
import norlator.mobile.wub.de.apothekeelixier.persistence.DataBackuper
import norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy.ChangePharmacyNavigator
import norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy.ChangePharmacyScreenNavigation
import javax.inject.Singleton

// The providers that go into the modules once their classes compile: the first into
// PharmacySettingsScreensModule's companion (per activity), the last into PharmacySettingsModule (app-wide).

@Provides
fun changePharmacyScreenNavigation(activity: AppCompatActivity): ChangePharmacyScreenNavigation =
    ChangePharmacyNavigator(activity.supportFragmentManager, activity)

@Provides
@Singleton
fun securityStrategyProvider(
    application: Application,
    persistence: SecurityPersistence,
    backuper: DataBackuper,
    fingerprintManager: FingerprintManagerCompat
): SecurityStrategyProvider {
    fun touch() = TouchAuthController().apply {
        mFingerprintManager = fingerprintManager
        mSecurityPersistence = persistence
    }
    return SecurityStrategyProvider(
        application,
        mapOf(
            SecurityStrategyType.PIN to PinSecurityStrategy(persistence, backuper, touch()),
            SecurityStrategyType.PATTERN to PatternSecurityStrategy(persistence, backuper, touch())
        )
    )
}
