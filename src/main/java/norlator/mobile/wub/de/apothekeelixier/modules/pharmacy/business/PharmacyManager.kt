package norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.business

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import io.reactivex.Observable
import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyDetails
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacySetup
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The chosen pharmacy: its customer number is kept in the preferences, its details are loaded from the
 * server and kept for the rest of the process.
 */
@Singleton
class PharmacyManager @Inject constructor(
    private val pharmacyService: PharmacyService,
    application: Application
) {

    private val preferences: SharedPreferences =
        application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /** The details loaded last, or null before the first load and after another pharmacy was chosen. */
    @Volatile
    var cachedPharmacy: PharmacyDetails? = null
        private set

    /** The pharmacy the user chose, or the build's own pharmacy when none was chosen yet. */
    val pharmacySetup: PharmacySetup
        get() = preferences.getString(KEY_CUSTOMER_NUMBER, null)
            ?.let { PharmacySetup(it) }
            ?: PharmacySetup.getDefault()

    /** The cached details, or the details loaded from the server. */
    val pharmacy: Observable<PharmacyDetails>
        @JvmName("pharmacyStream") get() = getPharmacy()

    fun getPharmacy(): Observable<PharmacyDetails> = Observable.defer {
        cachedPharmacy?.let { Observable.just(it) } ?: loadPharmacy().toObservable()
    }

    /** Loads the chosen pharmacy from the server; fails with IllegalStateException when none is chosen. */
    fun loadPharmacy(): Single<PharmacyDetails> = Single.defer {
        val setup = pharmacySetup
        if (!setup.isInitialized) {
            Single.error(IllegalStateException("No pharmacy chosen"))
        } else {
            pharmacyService.getPharmacyDetails(setup.customerNumber)
                .doOnSuccess {
                    synchronized(this@PharmacyManager) {
                        if (pharmacySetup.customerNumber == setup.customerNumber) cachedPharmacy = it
                    }
                }
        }
    }

    /** Keeps [customerNumber] as the chosen pharmacy; its details are loaded on the next request. */
    fun selectPharmacy(customerNumber: String) {
        synchronized(this) {
            preferences.edit().putString(KEY_CUSTOMER_NUMBER, customerNumber).apply()
            cachedPharmacy = null
        }
    }

    companion object {
        private const val PREFERENCES_NAME = "pharmacy"
        private const val KEY_CUSTOMER_NUMBER = "customer_number"
    }
}
