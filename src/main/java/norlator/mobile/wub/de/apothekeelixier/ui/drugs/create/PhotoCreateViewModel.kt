package norlator.mobile.wub.de.apothekeelixier.ui.drugs.create

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import norlator.mobile.wub.de.apothekeelixier.business.photo.ImagePaths
import norlator.mobile.wub.de.apothekeelixier.domain.rating.RatingManager
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Photo
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Photo.PhotoType
import norlator.mobile.wub.de.apothekeelixier.persistence.FreetextParser
import norlator.mobile.wub.de.apothekeelixier.ui.commons.LiveEvent
import java.io.File
import java.io.FileNotFoundException
import java.util.Date
import javax.inject.Inject

/**
 * A new photo item from a taken or picked picture file: it needs a name; it becomes a PHOTO item
 * (with name, for whom and note) that the caller keeps, or the file is deleted when discarded.
 */
class PhotoCreateViewModel @Inject constructor(private val ratingManager: RatingManager) : ViewModel() {

    val createdItem = LiveEvent<Item>()
    val ratingResult = LiveEvent<RatingManager.DialogResult>()
    val confirmEnabled = MutableLiveData<Boolean>()
    val saveError = LiveEvent<Throwable>()
    val nameValid = MutableLiveData<Boolean>()
    val photoSaved = LiveEvent<Unit>()

    fun updateName(file: String, name: String, type: PhotoType) {
        confirmEnabled.value = name.isNotBlank()
        if (name.isNotBlank()) nameValid.value = true
    }

    /** A tap on the disabled confirm button: shows why the photo cannot be taken over. */
    fun confirmPhoto(file: String, name: String, type: PhotoType) {
        nameValid.value = name.isNotBlank()
    }

    fun discardPhoto(file: String) {
        File(ImagePaths.getImagePath(file)).delete()
    }

    fun savePhoto(file: String, name: String, info: String, infoSpecial: String, type: PhotoType) {
        if (name.isBlank()) {
            nameValid.value = false
            return
        }
        val path = ImagePaths.getImagePath(file)
        if (!File(path).isFile) {
            saveError.value = FileNotFoundException(path)
            return
        }
        photoSaved.value = Unit
        val item = Item(FreetextParser(name, info, infoSpecial).serialize()).apply {
            setPhoto(Photo(date = Date(), fullPath = path, photoType = type))
        }
        // The prompt goes first: the screen closes once it has the item.
        if (ratingManager.isPromptDueAfterSave()) ratingResult.value = RatingManager.DialogResult.PromptState
        createdItem.value = item
    }
}
