package norlator.mobile.wub.de.apothekeelixier.ui.homescreen

import android.app.Application
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.domain.usecases.GetIssueDescriptorsUseCase
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.business.StyleProvider
import norlator.mobile.wub.de.apothekeelixier.modules.locationManager.LocationManager
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.business.AppVersionService
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.business.PharmacyManager
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyDetails
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.emergency.EmergencyPharmacy
import norlator.mobile.wub.de.apothekeelixier.ui.commons.LiveEvent
import norlator.mobile.wub.de.apothekeelixier.ui.emergency.EmergencyPharmacyService
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import norlator.mobile.wub.de.apothekeelixier.utils.rx.ErrorConsumer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject

/**
 * The home screen's data: the pharmacy (after its style, the home-screen definition, is on the device), the number
 * of new kiosk issues for the badge, the nearest emergency pharmacy on duty today for the emergency widget (once the
 * device knows its position), a refresh event when
 * this app version must be upgraded, and which home-screen implementation is used (kept in the preferences).
 */
class HomeScreenViewModel @Inject constructor(
    private val application: Application,
    private val pharmacyManager: PharmacyManager,
    private val styleProvider: StyleProvider,
    private val getIssueDescriptorsUseCase: GetIssueDescriptorsUseCase,
    private val appVersionService: AppVersionService,
    private val locationManager: LocationManager,
    private val emergencyPharmacyService: EmergencyPharmacyService
) : ViewModel() {

    private val pharmacyDetailsData = MutableLiveData<PharmacyDetails>()
    private val emergencyPharmacyData = MutableLiveData<EmergencyPharmacy>()
    private val badgeCountData = MutableLiveData<Long>()
    private val refreshEventData = LiveEvent<Unit>()

    private val preferences = application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val disposables = CompositeDisposable()

    val pharmacyDetails: LiveData<PharmacyDetails> get() = pharmacyDetailsData
    val emergencyPharmacy: LiveData<EmergencyPharmacy> get() = emergencyPharmacyData
    val badgeCount: LiveData<Long> get() = badgeCountData
    val refreshEvent: LiveData<Unit> get() = refreshEventData

    fun isNewHomeScreen(): Boolean = preferences.getBoolean(KEY_NEW_HOME_SCREEN, false)

    fun setNewHomeScreen(newHomeScreen: Boolean) {
        preferences.edit().putBoolean(KEY_NEW_HOME_SCREEN, newHomeScreen).apply()
    }

    fun load() {
        disposables.clear()
        disposables.add(
            pharmacyManager.getPharmacy().firstOrError()
                .flatMap { details ->
                    // A style that cannot be updated leaves the one already on the device.
                    styleProvider.update()
                        .doOnError { AppLog.e(this, "Could not update the pharmacy style", it) }
                        .onErrorComplete()
                        .toSingleDefault(details)
                }
                .applySchedulers()
                .subscribe({ pharmacyDetailsData.value = it; loadEmergencyPharmacy(); countNewIssues() }, ErrorConsumer("Could not load the pharmacy"))
        )
        disposables.add(
            Single.fromCallable { application.packageManager.getPackageInfo(application.packageName, 0).versionName }
                .flatMap { appVersionService.checkVersion(it) }
                .applySchedulers()
                .subscribe(
                    { check -> if (check.upgradeRequired) refreshEventData.value = Unit },
                    ErrorConsumer("App version check failed")
                )
        )
    }

    /** Asked once the home screen is built from the pharmacy, so that its emergency widget is there for the answer. */
    private fun loadEmergencyPharmacy() {
        val location = locationManager.getLastKnownLocation() ?: return
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date())
        disposables.add(
            emergencyPharmacyService.searchByLocation(location.latitude, location.longitude, today)
                .filter { it.isNotEmpty() }
                .map { it.first() }
                .applySchedulers()
                .subscribe({ emergencyPharmacyData.value = it }, ErrorConsumer("Could not load the emergency pharmacy"))
        )
    }

    /** Asked once the home screen is built from the pharmacy, so that its kiosk button is there for the count. */
    private fun countNewIssues() {
        disposables.add(
            getIssueDescriptorsUseCase.start()
                .filter { it.isNewIssue() }
                .count()
                .subscribe({ badgeCountData.value = it }, ErrorConsumer("Could not count the new issues"))
        )
    }

    override fun onCleared() {
        disposables.dispose()
        super.onCleared()
    }

    companion object {
        private const val PREFERENCES_NAME = "homescreen"
        private const val KEY_NEW_HOME_SCREEN = "new_home_screen"
    }
}
