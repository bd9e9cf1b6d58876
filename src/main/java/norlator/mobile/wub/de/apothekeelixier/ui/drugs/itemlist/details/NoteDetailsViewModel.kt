/*
 * Holds the item given through ItemLoader and compares each edited text with that item's stored
 * freetext, so canSave turns true only for a changed, named input. Drug items always count as
 * named, whatever their title. save writes the text into the item and stores it through
 * drugManager; on success it may post the rating prompt and then noteUpdated. The preorder and
 * reminder streams come from ItemDetailsViewModel. ItemLoader.load must run before
 * onFreetextChanged, because a null item compares against an empty stored text and needs a title.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.details

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import io.reactivex.disposables.CompositeDisposable
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.domain.rating.RatingManager
import norlator.mobile.wub.de.apothekeelixier.domain.usecases.AddItemToCartUseCase
import norlator.mobile.wub.de.apothekeelixier.modules.drug.business.DrugManager
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.persistence.FreetextParser
import norlator.mobile.wub.de.apothekeelixier.services.tracking.business.TrackingManager
import norlator.mobile.wub.de.apothekeelixier.ui.commons.LiveEvent
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.items.usecase.ReminderExistenceForItemUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.schedule.SaveItemAsPendingReminderUseCase
import norlator.mobile.wub.de.apothekeelixier.utils.rx.ErrorConsumer
import javax.inject.Inject

/**
 * The texts of an item (name, for whom, note): saving is possible once they differ from the stored
 * ones and a name is given (drugs are named by the drug); also reminder and reservation.
 */
class NoteDetailsViewModel @Inject constructor(
    addItemToCartUseCase: AddItemToCartUseCase,
    reminderExistence: ReminderExistenceForItemUseCase,
    saveItemAsPendingReminderUseCase: SaveItemAsPendingReminderUseCase,
    trackingManager: TrackingManager,
    private val drugManager: DrugManager,
    private val ratingManager: RatingManager
) : ItemDetailsViewModel(addItemToCartUseCase, reminderExistence, saveItemAsPendingReminderUseCase, trackingManager) {

    /** Loads the item whose stored texts the inputs are compared with. */
    inner class ItemLoader {
        /**
         * Writes the outer view model's private item, so a caller can set it without the field
         * being exposed.
         */
        fun load(item: Item) {
            this@NoteDetailsViewModel.item = item
        }
    }

    /**
     * Stays null until ItemLoader.load runs; while null, isNamed depends only on the title.
     */
    private var item: Item? = null
    private val noteUpdated = LiveEvent<Unit>()
    /**
     * MutableLiveData keeps the last value, so an observer that subscribes later still gets the
     * current save state.
     */
    private val canSave = MutableLiveData<Boolean>()
    private val hideKeyboard = LiveEvent<Unit>()
    private val dialogResult = LiveEvent<RatingManager.DialogResult>()
    private val nameError = MutableLiveData<Boolean>()
    /**
     * Holds the save subscriptions and is disposed in onCleared.
     */
    private val disposables = CompositeDisposable()

    fun noteUpdated(): LiveData<Unit> = noteUpdated

    fun canSave(): LiveData<Boolean> = canSave

    fun hideKeyboard(): LiveData<Unit> = hideKeyboard

    fun dialogResult(): LiveData<RatingManager.DialogResult> = dialogResult

    /**
     * Passes on the base class's addToCartEvent under this screen's name.
     */
    fun openPreorder(): LiveData<Unit> = addToCartEvent

    /** An item without a reminder offers to add one. */
    fun reminderVisible(): LiveData<Boolean> = Transformations.map(reminderIconVisible) { !it }

    /**
     * Passes on the base class's saveReminderEvent.
     */
    fun openReminders(): LiveData<Unit> = saveReminderEvent

    /** True while the name is valid. */
    fun nameError(): LiveData<Boolean> = nameError

    /**
     * Each call returns a new loader, but every loader writes the same item field.
     */
    fun itemLoader() = ItemLoader()

    /** A tap on the disabled confirm button: shows why the texts cannot be saved. */
    fun onOverlayTapped(freetext: FreetextParser) {
        hideKeyboard.value = Unit
        // For a note whose title is blank this posts false; for a drug or a titled note it posts
        // true.
        nameError.value = isNamed(freetext)
    }

    fun onFreetextChanged(freetext: FreetextParser) {
        // An item without freetext is compared as an empty stored text.
        val stored = item?.freetext.orEmpty()
        // Both sides are compared in serialized form, with the stored text parsed by
        // FreetextParser.convert first. For example, a stored null and an input titled "Vitamin D"
        // differ, so canSave is true; retyping the stored text makes it false.
        canSave.value = isNamed(freetext) && FreetextParser.convert(stored).serialize() != freetext.serialize()
        // This method only sets the flag to true; a false value comes from onOverlayTapped.
        if (isNamed(freetext)) nameError.value = true
    }

    fun save(item: Item, freetext: String) {
        hideKeyboard.value = Unit
        // The caller's Item instance gets the new text before the update runs, and keeps it even
        // if storing fails.
        item.freetext = freetext
        disposables.add(drugManager.updateItem(item)
            .applySchedulers()
            .subscribe({
                // dialogResult is set before noteUpdated, so an observer of both sees the rating
                // prompt before the update signal. On failure neither is posted.
                if (ratingManager.isPromptDueAfterSave()) dialogResult.value = RatingManager.DialogResult.PromptState
                noteUpdated.value = Unit
            }, ErrorConsumer("Could not save the note of $item")))
    }

    /**
     * title() may be null; isNullOrBlank treats null, "" and spaces alike as unnamed.
     */
    private fun isNamed(freetext: FreetextParser) = item?.itemType == Item.ItemType.DRUG || !freetext.title().isNullOrBlank()

    override fun onCleared() {
        // Disposing stops any pending save from writing to the LiveData after the screen is gone.
        disposables.dispose()
        super.onCleared()
    }
}
