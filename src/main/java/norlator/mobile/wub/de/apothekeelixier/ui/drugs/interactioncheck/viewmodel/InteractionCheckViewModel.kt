/*
 * Loads every stored check through InteractionManager, sorts the checks newest first and marks the
 * one whose id equals selectedId. It publishes the rows as InteractionHistoryState in one
 * LiveData. Loading and deleting both build their rows with loadModels, and their subscriptions
 * share one CompositeDisposable that is disposed when the ViewModel is cleared.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.viewmodel

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.disposables.CompositeDisposable
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.modules.interaction.business.InteractionManager
import norlator.mobile.wub.de.apothekeelixier.modules.interaction.domain.InteractionEntry
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.models.ExistingCheckModel
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.models.InteractionHistoryState
import norlator.mobile.wub.de.apothekeelixier.utils.AppPreferences
import norlator.mobile.wub.de.apothekeelixier.utils.rx.ErrorConsumer
import javax.inject.Inject

/**
 * The history of interaction checks, newest first, with the selected check marked, and deleting
 * a check from it.
 */
class InteractionCheckViewModel @Inject constructor(
    private val interactionManager: InteractionManager,
    private val appPreferences: AppPreferences,
    private val application: Application
) : ViewModel() {

    private val historyState = MutableLiveData<InteractionHistoryState>()
    private val disposables = CompositeDisposable()

    fun historyState(): LiveData<InteractionHistoryState> = historyState

    /**
     * The same text as the check screen uses: the terms preference, else the app's own text.
     */
    fun termsContent(): String? = InteractionCheckViewModel2.termsText(appPreferences, application)

    /** The first load shows the list; later loads update it in place. */
    fun loadHistory(selectedId: Long) {
        disposables.add(loadModels(selectedId)
            .applySchedulers()
            .subscribe({ models ->
                historyState.value = when {
                    models.isEmpty() -> InteractionHistoryState.Empty
                    // After an earlier list this counts as an update. After Empty, after Deleted
                    // or before any state, it is a first load; for example, Empty followed by one
                    // check gives ItemsLoaded.
                    historyState.value is InteractionHistoryState.ItemsLoaded ||
                        historyState.value is InteractionHistoryState.ItemsUpdated ->
                        InteractionHistoryState.ItemsUpdated(models)
                    else -> InteractionHistoryState.ItemsLoaded(models)
                }
            }, ErrorConsumer("Could not load the interaction checks")))
    }

    /**
     * Deletes the check and reloads the list. When the deleted check was the selected one, its
     * details are closed and the newest remaining check is handed on to be shown instead.
     */
    fun deleteInteractionCheck(id: Long, selectedId: Long) {
        // The reload starts only after the delete completes, so the new rows no longer hold the
        // check.
        disposables.add(interactionManager.deleteInteractionWithId(id)
            .andThen(loadModels(selectedId))
            .applySchedulers()
            .subscribe({ models ->
                if (id == selectedId) {
                    // This is the newest remaining check, or null when none is left; since the
                    // deleted id was the selected one, no row is marked. Deleted is set just
                    // before the list state, so an observer that is not active at that moment only
                    // gets the list state.
                    historyState.value = InteractionHistoryState.Deleted(models.firstOrNull())
                }
                // After a delete the rows are always an update, never a first load.
                historyState.value =
                    if (models.isEmpty()) InteractionHistoryState.Empty else InteractionHistoryState.ItemsUpdated(models)
            }, ErrorConsumer("Could not delete the interaction check $id")))
    }

    /**
     * A selectedId that matches no check leaves every row unmarked.
     */
    private fun loadModels(selectedId: Long) =
        interactionManager.getAll().map { entries ->
            entries.sortedByDescending(InteractionEntry::date)
                .map { ExistingCheckModel(it, it.dbId == selectedId) }
        }

    override fun onCleared() {
        disposables.dispose()
        super.onCleared()
    }
}
