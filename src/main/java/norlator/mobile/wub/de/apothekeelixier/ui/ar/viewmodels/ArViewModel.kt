/*
 * Drives the AR screen. It downloads the pattern configuration, parses scanned DataMatrix codes
 * into medication plan items, opens leaflets by PZN, and shows a URL that hides itself three
 * seconds later. Results reach the UI only through the LiveEvent fields. Each background job is a
 * Disposable that onCleared disposes. A new scan or a new URL cancels the job started by the
 * previous one.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.ar.viewmodels

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ViewModel

import norlator.mobile.wub.de.apothekeelixier.analytics.tracking.drugsearch.DrugSearchTrackingManager
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.modules.ar.models.FoundMedicationPlanItems
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.ui.ar.merge.DownloadPatternsUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.ar.merge.NavigateToLeafletUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.ar.merge.ParseDataMatrixUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.commons.LiveEvent
import norlator.mobile.wub.de.apothekeelixier.utils.AppPreferences
import norlator.mobile.wub.de.apothekeelixier.utils.rx.ErrorConsumer
import norlator.mobile.wub.de.apothekeelixier.utils.retrofit.NoInternetException

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.functions.Consumer

import mobile.wub.de.SertuernerApothekeEverswinkel.R

import java.util.concurrent.TimeUnit

class ArViewModel(
        private val appPreferences: AppPreferences,
        private val downloadPatternsUseCase: DownloadPatternsUseCase,
        private val navigateToLeafletUseCase: NavigateToLeafletUseCase,
        private val parseDataMatrixUseCase: ParseDataMatrixUseCase,
        private val drugSearchTrackingManager: DrugSearchTrackingManager
) : ViewModel(),
        LifecycleObserver {

    val configErrorMessage = LiveEvent<Int>()
    val errorMessage = LiveEvent<Int>()
    val urlEvents = LiveEvent<UrlEvent>()
    val leafletFoundEvent = LiveEvent<Unit>()
    val leafletErrorEvent = LiveEvent<Unit>()
    val parsedItems = LiveEvent<List<Item>>()
    val itemCount = LiveEvent<Int>()

    private val disposables = CompositeDisposable()
    /**
     * Starts out disposed so that the first loadArPatterns call subscribes. While a download is
     * still running, repeat calls do nothing.
     */
    private var patternsSubscription: Disposable = Disposables.disposed()
    /**
     * Starts out empty so the first dispose call in showUrl has nothing to cancel.
     */
    private var urlTimer: Disposable = Disposables.empty()
    private var dataMatrixSubscription: Disposable = Disposables.empty()

    fun loadArPatterns() {
        if (patternsSubscription.isDisposed) {
            patternsSubscription = downloadPatternsUseCase.start()
                    .subscribe({ }, Consumer {
                        AppLog.e(null, "Problem with loading ar patterns", it)
                        showConfigError()
                    })
        }
    }

    /**
     * Marks the intro as seen.
     *
     * @return true if the intro has not been seen yet or [isForcedView] is set, otherwise false
     */
    fun tryShowIntro(isForcedView: Boolean = false): Boolean {
        // Returns false only when the intro was already seen and the view is not forced. Otherwise
        // it stores the seen flag first, so the next unforced call returns false.
        if (appPreferences.hasSeenIntro() && !isForcedView) {
            return false
        } else {
            appPreferences.setIntroSeen(true)
            return true
        }
    }

    fun showConfigError() {
        // Uses postValue, so it can be called from the download error callback on any thread.
        configErrorMessage.postValue(R.string.error_loading_ar_configuration)
    }

    /**
     * patternsSubscription and urlTimer are never added to the composite, so they are disposed
     * here on their own.
     */
    override fun onCleared() {
        patternsSubscription.dispose()
        urlTimer.dispose()
        disposables.dispose()
        super.onCleared()
    }

    /**
     * Starts parsing the raw DataMatrix content into medication plan items.
     */
    fun handleDataMatrix(raw: String) {
        AppLog.d(this, "detectedDataMatrix $raw")

        // Cancels any parse still running, so that only the result of the latest scan is posted.
        dataMatrixSubscription.dispose()
        dataMatrixSubscription = parseDataMatrixUseCase
                .start(raw)
                .subscribe({ parseItemsFromDataMatrix(it) }, ErrorConsumer("Could not parse the $raw xml in barcode") {
                    // Only a NoInternetException produces a message for the user here.
                    if (it is NoInternetException) {
                        errorMessage.postValue(R.string.med_plan_error_no_internet)
                    }
                })

        // Adding it to the composite lets onCleared cancel a parse that is still running.
        disposables.add(dataMatrixSubscription)
    }

    /**
     * Passes the given [items] (as a med. plan) to the listeners
     */
    private fun parseItemsFromDataMatrix(items: FoundMedicationPlanItems) {
        AppLog.d(this, "handleParsedItems $items")
        // An empty result posts the "nothing found" error and no items.
        if (items.items.isEmpty()) {
            errorMessage.postValue(R.string.med_plan_error_nothing_found)
        } else {
            // The count is posted only when it is positive, so parsedItems can fire without
            // itemCount.
            if (items.count > 0) {
                itemCount.postValue(items.count)
            }
            parsedItems.postValue(items.items)
        }
    }

    fun navigateToLeaflet(pzn: String) {
        // Navigations are added to the composite but not cancelled by later calls, so several can
        // run at once until onCleared.
        disposables.add(navigateToLeafletUseCase.navigate(pzn)
                .applySchedulers()
                .subscribe(
                        {
                            // On success it records a drug search, then fires leafletFoundEvent.
                            drugSearchTrackingManager.trackDrugSearch("")
                            leafletFoundEvent.call()
                        },
                        { throwable: Throwable ->
                            AppLog.e(this, "Something went wrong when navigating to leaflet $pzn", throwable)
                            // Any error is logged with the PZN and reported through
                            // leafletErrorEvent.
                            leafletErrorEvent.call()
                        }
                ))
    }

    fun showUrl(url: String) {
        urlEvents.setValue(UrlEvent.Show(url))
        // Cancels any pending hide, so the URL stays visible for three seconds after the latest
        // call, not the first.
        urlTimer.dispose()
        // ignoreElements turns the timer into a completion signal, and Hide is posted when the
        // timer completes.
        urlTimer = Observable.timer(3, TimeUnit.SECONDS)
                .ignoreElements()
                .applySchedulers()
                .subscribe(
                        { urlEvents.postValue(UrlEvent.Hide) },
                        { throwable -> AppLog.w(this, "Problem with showing url", throwable) }
                )
    }
}
