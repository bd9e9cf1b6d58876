/*
 * Decides whether an edited note counts as changed. The new title must pass validation, and either
 * the photo type or the free text must differ from the original item.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.items

import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Photo
import norlator.mobile.wub.de.apothekeelixier.persistence.FreetextParser
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.create.usecase.VerifyNoteTitleFieldUseCase

class NoteChangeChecker(private val verifyNoteTitleFieldUseCase: VerifyNoteTitleFieldUseCase) {
    fun hasChanged(originalItem: Item, newNote: FreetextParser, selectedPhotoType: Photo.PhotoType): Boolean {
        // An invalid title returns false even if other fields changed. When the original has no
        // photo, null never equals the selected type, so the note counts as changed.
        return verifyNoteTitleFieldUseCase.isTitleValid(newNote.title())
                && (originalItem.photo?.photoType != selectedPhotoType || FreetextParser.of(originalItem).freeText != newNote.freeText)

    }
}
