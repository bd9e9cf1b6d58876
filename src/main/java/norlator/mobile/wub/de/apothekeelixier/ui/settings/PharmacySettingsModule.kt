/*
 * Supplies app-wide objects for these areas. They are the Retrofit interfaces built from the
 * shared Retrofit instance, the cooperations lookup built with the app's assets, and the provider
 * of the app-lock strategies. The map camera and the fingerprint manager lack @Singleton, so each
 * injection gets a new instance. The security provider wires the PIN and pattern strategies to the
 * same persistence, backuper and fingerprint manager.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.settings

import android.app.Application
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import com.squareup.moshi.Moshi
import dagger.Module
import dagger.Provides
import norlator.mobile.wub.de.apothekeelixier.modules.cooperations.CustomerCooperations
import norlator.mobile.wub.de.apothekeelixier.modules.cooperations.CustomerCooperationsInfo
import norlator.mobile.wub.de.apothekeelixier.data.security.persistence.SecurityPersistence
import norlator.mobile.wub.de.apothekeelixier.modules.security.business.SecurityStrategyProvider
import norlator.mobile.wub.de.apothekeelixier.modules.security.business.PromptSecurityStrategy
import norlator.mobile.wub.de.apothekeelixier.modules.security.business.pattern.PatternEnterFragment
import norlator.mobile.wub.de.apothekeelixier.modules.security.business.pin.PinEnterFragment
import norlator.mobile.wub.de.apothekeelixier.modules.security.business.touch.TouchAuthController
import norlator.mobile.wub.de.apothekeelixier.modules.security.domain.SecurityStrategyType
import norlator.mobile.wub.de.apothekeelixier.persistence.DataBackuper
import norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy.camera.MapBoundsCamera
import norlator.mobile.wub.de.apothekeelixier.ui.emergency.EmergencyPharmacyService
import norlator.mobile.wub.de.apothekeelixier.ui.legal.LegalTextService
import norlator.mobile.wub.de.apothekeelixier.ui.pharmacyservices.PharmacyServicesService
import retrofit2.Retrofit
import javax.inject.Singleton

/**
 * App-wide parts of the pharmacy choice, emergency pharmacies, services, settings and app lock: their server
 * interfaces and shared helpers. Goes into the AppComponent.
 */
@Module
object PharmacySettingsModule {

    /**
     * Builds a plain Moshi instance with no extra adapters. Its CustomerCooperationsInfo adapter
     * and the app's asset manager go into CustomerCooperations.
     */
    @Provides
    @Singleton
    fun customerCooperations(application: Application): CustomerCooperations =
        CustomerCooperations(Moshi.Builder().build().adapter(CustomerCooperationsInfo::class.java), application.assets)

    @Provides
    fun mapBoundsCamera(application: Application): MapBoundsCamera = MapBoundsCamera(application)

    @Provides
    @Singleton
    fun emergencyPharmacyService(retrofit: Retrofit): EmergencyPharmacyService =
        retrofit.create(EmergencyPharmacyService::class.java)

    @Provides
    @Singleton
    fun legalTextService(retrofit: Retrofit): LegalTextService = retrofit.create(LegalTextService::class.java)

    @Provides
    @Singleton
    fun pharmacyServicesService(retrofit: Retrofit): PharmacyServicesService =
        retrofit.create(PharmacyServicesService::class.java)

    @Provides
    fun fingerprintManager(application: Application): FingerprintManagerCompat = FingerprintManagerCompat.from(application)

    @Provides
    @Singleton
    fun securityStrategyProvider(
        application: Application,
        persistence: SecurityPersistence,
        backuper: DataBackuper,
        fingerprintManager: FingerprintManagerCompat
    ): SecurityStrategyProvider {
        // A local function, so each strategy gets its own TouchAuthController instead of sharing
        // one. Its fields are assigned after construction and point to the same fingerprint
        // manager and persistence.
        fun touch() = TouchAuthController().apply {
            mFingerprintManager = fingerprintManager
            mSecurityPersistence = persistence
        }
        // Each entry pairs a strategy type with a PromptSecurityStrategy. The two entries differ
        // only in the name string, the fragment factory and the attempts callback; a type without
        // an entry has no strategy in this map.
        return SecurityStrategyProvider(
            application,
            mapOf(
                SecurityStrategyType.PIN to PromptSecurityStrategy(
                    "PIN", persistence, backuper, touch(), PinEnterFragment::newInstance) { onAttemptsChanged(it) },
                SecurityStrategyType.PATTERN to PromptSecurityStrategy(
                    "PATTERN", persistence, backuper, touch(), PatternEnterFragment::newInstance) { updateAttempts(it) }
            )
        )
    }
}
