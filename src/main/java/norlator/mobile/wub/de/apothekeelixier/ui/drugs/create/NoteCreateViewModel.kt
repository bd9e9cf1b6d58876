package norlator.mobile.wub.de.apothekeelixier.ui.drugs.create

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import norlator.mobile.wub.de.apothekeelixier.domain.rating.RatingManager
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.persistence.FreetextParser
import norlator.mobile.wub.de.apothekeelixier.ui.commons.LiveEvent
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.create.usecase.VerifyNoteTitleFieldUseCase
import javax.inject.Inject

/**
 * A new note: saving needs a title; the note becomes a free-text item (title, for whom, note) that
 * the caller keeps, and may bring the rating prompt.
 */
class NoteCreateViewModel @Inject constructor(private val ratingManager: RatingManager) : ViewModel() {

    private val verifyTitle = VerifyNoteTitleFieldUseCase()
    private val canSave = MutableLiveData<Boolean>()
    private val noteCreated = LiveEvent<Item>()
    private val hideKeyboardEvent = LiveEvent<Unit>()
    private val ratingResult = LiveEvent<RatingManager.DialogResult>()

    fun canSave(): LiveData<Boolean> = canSave

    fun noteCreated(): LiveData<Item> = noteCreated

    fun hideKeyboardEvent(): LiveData<Unit> = hideKeyboardEvent

    fun ratingResult(): LiveData<RatingManager.DialogResult> = ratingResult

    fun onNameChanged(name: String) {
        canSave.value = verifyTitle.isTitleValid(name)
    }

    /** The overlay covers the disabled confirm button: a tap shows why saving is not possible. */
    fun onConfirmOverlayClicked(name: String) {
        hideKeyboardEvent.value = Unit
        canSave.value = verifyTitle.isTitleValid(name)
    }

    fun saveNote(nameUserGiven: String?, infoUserGiven: String?, infoSpecialUserGiven: String?) {
        if (!verifyTitle.isTitleValid(nameUserGiven)) {
            canSave.value = false
            return
        }
        hideKeyboardEvent.value = Unit
        // The prompt goes first: the screen closes once it has the note.
        if (ratingManager.isPromptDueAfterSave()) ratingResult.value = RatingManager.DialogResult.PromptState
        noteCreated.value = Item(FreetextParser(nameUserGiven, infoUserGiven, infoSpecialUserGiven).serialize())
    }
}
