package norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.viewmodel

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.interaction.business.InteractionManager
import norlator.mobile.wub.de.apothekeelixier.modules.interaction.business.InteractionTermsStore
import norlator.mobile.wub.de.apothekeelixier.modules.interaction.domain.InteractionEntry
import norlator.mobile.wub.de.apothekeelixier.ui.commons.LiveEvent
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.DrugsFragment.DrugsTab
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.ShownDrugsTab
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.models.InteractionCheckState
import norlator.mobile.wub.de.apothekeelixier.utils.AppPreferences
import norlator.mobile.wub.de.apothekeelixier.utils.rx.ErrorConsumer
import java.io.IOException
import java.util.Date
import javax.inject.Inject
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * The interaction check screen: the terms gate, creating a check from the picked drugs (stored,
 * then checked by the server) and the check chosen in the history.
 */
class InteractionCheckViewModel2 @Inject constructor(
    private val interactionManager: InteractionManager,
    private val termsStore: InteractionTermsStore,
    private val appPreferences: AppPreferences,
    private val application: Application,
    private val shownDrugsTab: ShownDrugsTab
) : ViewModel() {

    private val termsAcceptance = MutableLiveData<Pair<Boolean, String?>>()
    private val termsOverlayVisible = MutableLiveData<Boolean>()
    private val checkState = LiveEvent<InteractionCheckState>()
    private val selectedEntry = LiveEvent<InteractionEntry>()

    private var createDisposable: Disposable = Disposables.empty()
    private var shownDisposable: Disposable = Disposables.empty()

    /** The pharmacy's terms text, else the app's own. */
    private val termsText: String? get() = termsText(appPreferences, application)

    fun termsAcceptance(): LiveData<Pair<Boolean, String?>> = termsAcceptance

    fun termsOverlayVisible(): LiveData<Boolean> = termsOverlayVisible

    fun checkState(): LiveData<InteractionCheckState> = checkState

    fun selectedEntry(): LiveData<InteractionEntry> = selectedEntry

    /** The terms are asked for once the check's tab is shown (the pager also starts it beside other tabs). */
    fun initialize() {
        val accepted = termsStore.isAccepted()
        termsOverlayVisible.value = !accepted
        shownDisposable.dispose()
        shownDisposable = shownDrugsTab.whenShown(DrugsTab.INTERACTIONS).take(1)
            .subscribe { termsAcceptance.value = Pair(termsStore.isAccepted(), termsText) }
    }

    fun onTermsOverlayClicked() {
        termsAcceptance.value = Pair(false, termsText)
    }

    fun acceptTerms() {
        termsStore.accept()
        termsOverlayVisible.value = false
        termsAcceptance.value = Pair(true, termsText)
    }

    /** Too many drugs are handed back; without a connection the user is asked to try again. */
    fun createCheck(items: List<Item>) {
        if (items.size > MAX_ITEMS) {
            checkState.value = InteractionCheckState.ItemsReturned(null)
            return
        }
        createDisposable.dispose()
        createDisposable = interactionManager.createInteractionEntry(Date(), items)
            .flatMap { entry ->
                interactionManager.updateInteractionsData(entry)
                    .flatMap { interactionManager.update(it).toSingleDefault(it) }
                    .onErrorResumeNext { error: Throwable ->
                        // The stored check without result is dropped, so a retry creates it anew.
                        interactionManager.deleteInteractionWithId(entry.dbId).andThen(io.reactivex.Single.error(error))
                    }
            }
            .applySchedulers()
            .subscribe({ entry ->
                checkState.value = InteractionCheckState.EntryLoaded(entry)
            }, ErrorConsumer("Could not create the interaction check") { error ->
                if (error is IOException) {
                    checkState.value = InteractionCheckState.ConfirmItems(items)
                }
            })
    }

    fun cancelCheckCreation() {
        createDisposable.dispose()
    }

    fun selectEntry(entry: InteractionEntry) {
        selectedEntry.value = entry
    }

    override fun onCleared() {
        createDisposable.dispose()
        shownDisposable.dispose()
        super.onCleared()
    }

    companion object {
        /** The most drugs one check holds. */
        const val MAX_ITEMS = 10

        /** The preference that holds the terms of the interaction check. */
        const val TERMS_KEY = "wwc.terms"

        fun termsText(appPreferences: AppPreferences, application: Application): String =
            appPreferences.getString(TERMS_KEY) ?: application.getString(R.string.interaction_terms_text)
    }
}
