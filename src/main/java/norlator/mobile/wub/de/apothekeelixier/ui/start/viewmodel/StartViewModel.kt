package norlator.mobile.wub.de.apothekeelixier.ui.start.viewmodel

import android.app.Application
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ViewModel
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.schedulers.Schedulers
import norlator.mobile.wub.de.apothekeelixier.domain.start.state.StartState
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.business.StyleProvider
import norlator.mobile.wub.de.apothekeelixier.modules.onboarding.OnboardingManager
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.business.AppVersionService
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.business.PharmacyManager
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyDetails
import norlator.mobile.wub.de.apothekeelixier.ui.start.usecase.MigrateAvoUseCase
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import retrofit2.HttpException
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * Decides where the app starts: the old AVO data is migrated first, an outdated app must be
 * upgraded, without a pharmacy the user searches one, an unknown or unsubscribed pharmacy must be
 * changed, and a loaded pharmacy shows its splash before onboarding or the main screen.
 */
class StartViewModel @Inject constructor(
    private val application: Application,
    private val pharmacyManager: PharmacyManager,
    private val onboardingManager: OnboardingManager,
    private val appVersionService: AppVersionService,
    private val migrateAvoUseCase: MigrateAvoUseCase,
    private val styleProvider: StyleProvider
) : ViewModel(), LifecycleObserver {

    private val state = MutableLiveData<StartState>()

    private var disposable: Disposable = Disposables.disposed()

    /** Set when the user continues after a failed AVO migration; the old data is then left alone. */
    private var avoMigrationSkipped = false

    fun getState(): LiveData<StartState> = state

    /** Runs the whole decision again, from the default splash on. */
    fun start() {
        state.value = StartState.Initial
        run(checkMigration())
    }

    fun onAvoMigrationFinished() {
        run(checkVersion())
    }

    /** The user goes on without the old AVO data. */
    fun onContinueAction() {
        avoMigrationSkipped = true
        run(checkVersion())
    }

    fun retryPharmacyDownload() {
        state.value = StartState.Initial
        run(loadPharmacy())
    }

    /** Work still running when the screen goes away is dropped; start() begins it anew. */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        disposable.dispose()
    }

    override fun onCleared() {
        disposable.dispose()
    }

    private fun run(states: Observable<StartState>) {
        disposable.dispose()
        disposable = states
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ state.value = it }, { error ->
                AppLog.e(this, "Start failed", error)
                state.value = StartState.Failure(error)
            })
    }

    private fun checkMigration(): Observable<StartState> = Observable.defer {
        if (!avoMigrationSkipped && migrateAvoUseCase.isMigrationRequired()) {
            Observable.just<StartState>(StartState.AvoMigrationRequired)
        } else {
            checkVersion()
        }
    }

    /** A version check that cannot be made does not hold the user up. */
    private fun checkVersion(): Observable<StartState> =
        Single.fromCallable { versionName() }
            .flatMap { appVersionService.checkVersion(it) }
            .map { it.upgradeRequired }
            .onErrorReturn { error ->
                AppLog.w(this, "App version check failed", error)
                false
            }
            .flatMapObservable { upgradeRequired ->
                if (upgradeRequired) Observable.just<StartState>(StartState.UpgradeRequired) else checkPharmacy()
            }

    private fun checkPharmacy(): Observable<StartState> = Observable.defer {
        if (pharmacyManager.pharmacySetup.isInitialized) {
            loadPharmacy()
        } else {
            Observable.just<StartState>(StartState.PharmacySearchRequired)
        }
    }

    /**
     * The pharmacy's style (its home screen and colour) comes with it, so the next screens show its colour from the
     * start; a style that cannot be loaded leaves the one on the device.
     */
    private fun loadPharmacy(): Observable<StartState> =
        pharmacyManager.loadPharmacy()
            .flatMap { details -> styleProvider.update().onErrorComplete().toSingleDefault(details) }
            .flatMapObservable { details -> statesFor(details) }
            .onErrorReturn { error ->
                if (error is HttpException && error.code() == HttpURLConnection.HTTP_NOT_FOUND) {
                    StartState.ChangePharmacyRequired
                } else {
                    StartState.Failure(error)
                }
            }

    private fun statesFor(details: PharmacyDetails): Observable<StartState> {
        val next = when {
            !details.hasSubscription -> StartState.ChangePharmacyRequired
            !onboardingManager.isOnboardingCompleted() -> StartState.OnboardingRequired
            else -> StartState.MainReady
        }
        val splashScreen = details.appConfig.splashScreen
        return if (splashScreen != null && splashScreen.isEnabled) {
            // The pharmacy's splash stays a moment before the next screen replaces it.
            Observable.concat(
                Observable.just<StartState>(StartState.SplashReady(splashScreen)),
                Observable.just<StartState>(next).delay(SPLASH_DURATION_MS, TimeUnit.MILLISECONDS)
            )
        } else {
            Observable.just<StartState>(next)
        }
    }

    private fun versionName(): String =
        application.packageManager.getPackageInfo(application.packageName, 0).versionName

    companion object {
        private const val SPLASH_DURATION_MS = 1500L
    }
}
