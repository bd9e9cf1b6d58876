/*
 * Runs the backup and import use cases as Rx Completables and reports their progress and outcome
 * through LiveData. Each start method cancels its own earlier run, then wraps the new Completable
 * so workBeingDone is true while it runs. Success posts a string resource to messageRes, and
 * failure posts the throwable paired with a resource to errorMessage. busyState merges backupBusy,
 * fed by progressObserver, with workBeingDone. onCleared disposes both runs.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.datatransfer

import android.net.Uri
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.commons.LiveEvent
import norlator.mobile.wub.de.apothekeelixier.ui.datatransfer.usecase.BackupDataUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.datatransfer.usecase.ImportDataUseCase
import norlator.mobile.wub.de.apothekeelixier.utils.AppPreferences
import io.reactivex.Completable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class DataTransferViewModel(private val backupDataUseCase: BackupDataUseCase,
                            private val importDataUseCase: ImportDataUseCase,
                            private val appPreferences: AppPreferences): ViewModel() {
    /**
     * Starts empty so dispose calls in startBackup and onCleared work before any backup has run.
     */
    private var backupDisposable: Disposable = Disposables.empty()

    private var importDisposable: Disposable = Disposables.empty()

    private val backupBusy = LiveEvent<Boolean>()

    val workBeingDone = LiveEvent<Boolean>()
    val busyState = MediatorLiveData<Boolean>()
    /**
     * Inverse of workBeingDone: true while work runs gives idle false.
     */
    val idle = Transformations.map(workBeingDone) { it.not() }
    val messageRes = LiveEvent<Int>()
    val errorMessage = LiveEvent<Pair<Throwable, Int>>()
    val reloadRequired = LiveEvent<Boolean>()

    init {
        busyState.addSource(backupBusy, BusyStateObserver(busyState, this))
        busyState.addSource(workBeingDone, WorkBeingDoneObserver(busyState, this))
    }
    /**
     * Forwards each progress value into backupBusy, which reaches busyState through the source
     * added in init.
     */
    val progressObserver: ProgressObserver = ProgressObserver { backupBusy.setValue(it) }

    override fun onCleared() {
        backupDisposable.dispose()
        importDisposable.dispose()
        super.onCleared()
    }

    /**
     * doFinally also runs on error or dispose, so the flag returns to false when a run is
     * replaced.
     */
    private fun withBusyIndicator(completable: Completable): Completable {
        return completable.doOnSubscribe { workBeingDone.setValue(true) }
            .doFinally { workBeingDone.setValue(false) }
    }

    fun startBackup(password: String, uri: Uri) {
        // A second call cancels the running backup; its doFinally clears the flag before the new
        // subscription sets it again.
        backupDisposable.dispose()
        backupDisposable = withBusyIndicator(backupDataUseCase.start(password, uri))
            .subscribe({ messageRes.value = R.string.settings_export_success_text }, { e ->
                errorMessage.value = (e to R.string.settings_export_failed_text)
            })
    }

    fun startImport(password: String, uri: Uri) {
        importDisposable.dispose()
        importDisposable = withBusyIndicator(importDataUseCase.start(password, uri))
            .subscribe({
                messageRes.value = R.string.settings_export_import_success_text
                // Read only after a successful import.
                reloadRequired.value = appPreferences.isReloadRequired()
            }, { e ->
                errorMessage.value = (e to R.string.settings_export_import_failed_text)
            })
    }
}
