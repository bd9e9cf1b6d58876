/*
 * Lets the user edit a photo item's texts and photo type and store them. updatePhoto runs on each
 * edit and enables confirm only when NoteChangeChecker sees a change. confirmPhotoChanges handles
 * a tap on the disabled button: it shows the title state and shakes. savePhoto stores through
 * itemNoteUpdater, may post the rating prompt and then signals itemUpdatedEvent. Reminder and
 * preorder streams come from ItemDetailsViewModel.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.details

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import io.reactivex.disposables.CompositeDisposable
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.domain.rating.RatingManager
import norlator.mobile.wub.de.apothekeelixier.domain.usecases.AddItemToCartUseCase
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Photo
import norlator.mobile.wub.de.apothekeelixier.persistence.FreetextParser
import norlator.mobile.wub.de.apothekeelixier.services.tracking.business.TrackingManager
import norlator.mobile.wub.de.apothekeelixier.ui.commons.LiveEvent
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.create.usecase.VerifyNoteTitleFieldUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.items.ItemNoteUpdater
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.items.NoteChangeChecker
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.items.usecase.ReminderExistenceForItemUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.schedule.SaveItemAsPendingReminderUseCase
import norlator.mobile.wub.de.apothekeelixier.utils.rx.ErrorConsumer
import javax.inject.Inject

/**
 * A photo item: its texts and photo type can be changed and saved (a name is needed); also
 * reminder and reservation.
 */
class PhotoDetailsViewModel @Inject constructor(
    addItemToCartUseCase: AddItemToCartUseCase,
    reminderExistence: ReminderExistenceForItemUseCase,
    saveItemAsPendingReminderUseCase: SaveItemAsPendingReminderUseCase,
    trackingManager: TrackingManager,
    private val itemNoteUpdater: ItemNoteUpdater,
    private val ratingManager: RatingManager
) : ItemDetailsViewModel(addItemToCartUseCase, reminderExistence, saveItemAsPendingReminderUseCase, trackingManager) {

    /**
     * This single verifier is also handed to noteChangeChecker, so both use the same title rule.
     */
    private val verifyTitle = VerifyNoteTitleFieldUseCase()
    private val noteChangeChecker = NoteChangeChecker(verifyTitle)
    /**
     * Holds the save subscriptions and is disposed in onCleared.
     */
    private val disposables = CompositeDisposable()

    /**
     * Fired once the photo and its texts are stored.
     */
    val itemUpdatedEvent = LiveEvent<Unit>()

    /** True while the name is valid. */
    val emptyNameErrorEvent = MutableLiveData<Boolean>()
    /**
     * Set on every updatePhoto call from NoteChangeChecker.hasChanged, whether or not the title is
     * valid.
     */
    val confirmEnabledEvent = MutableLiveData<Boolean>()
    /**
     * Receives PromptState when the rating manager says a prompt is due after a save.
     */
    val dialogResultEvent = LiveEvent<RatingManager.DialogResult>()
    /**
     * Exposes the base class's addToCartEvent.
     */
    val preorderEvent: LiveData<Unit> = addToCartEvent

    /** An item without a reminder offers to add one. */
    val reminderVisibleEvent: LiveData<Boolean> = Transformations.map(reminderIconVisible) { !it }
    /**
     * Exposes the base class's saveReminderEvent.
     */
    val remindersEvent: LiveData<Unit> = saveReminderEvent
    /**
     * Fired from confirmPhotoChanges only when the title is valid.
     */
    val shakeEvent = LiveEvent<Unit>()

    /**
     * No title check is made here; the item, photo and text go to itemNoteUpdater unchanged.
     */
    fun savePhoto(item: Item, photo: Photo, freetext: String) {
        disposables.add(itemNoteUpdater.update(item, photo, freetext)
            .applySchedulers()
            .subscribe({
                // The prompt is set before itemUpdatedEvent, so an observer of both gets it first;
                // on failure neither fires.
                if (ratingManager.isPromptDueAfterSave()) dialogResultEvent.value = RatingManager.DialogResult.PromptState
                itemUpdatedEvent.value = Unit
            }, ErrorConsumer("Could not save the photo of $item")))
    }

    /** A tap on the disabled confirm button: shows the missing name, or shakes when nothing changed. */
    fun confirmPhotoChanges(item: Item, freetext: FreetextParser, type: Photo.PhotoType) {
        // With a blank title, named is false: the error flag becomes false and no shake fires.
        // With a valid title the flag becomes true and the screen shakes.
        val named = verifyTitle.isTitleValid(freetext.title())
        emptyNameErrorEvent.value = named
        if (named) shakeEvent.value = Unit
    }

    fun updatePhoto(item: Item, freetext: FreetextParser, type: Photo.PhotoType) {
        // Only a valid title writes the flag, and only as true; a blank one leaves the last value
        // in place.
        if (verifyTitle.isTitleValid(freetext.title())) emptyNameErrorEvent.value = true
        // item and type go to the checker with the parsed text, so a change of photo type alone
        // can enable confirm.
        confirmEnabledEvent.value = noteChangeChecker.hasChanged(item, freetext, type)
    }

    override fun onCleared() {
        // Disposing stops a pending save from posting after the screen is gone.
        disposables.dispose()
        super.onCleared()
    }
}
