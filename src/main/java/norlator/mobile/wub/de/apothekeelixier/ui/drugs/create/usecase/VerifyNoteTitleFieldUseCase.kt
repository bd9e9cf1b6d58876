package norlator.mobile.wub.de.apothekeelixier.ui.drugs.create.usecase

/**
 * A note needs a title that is not blank.
 */
class VerifyNoteTitleFieldUseCase {

    fun isTitleValid(title: String?): Boolean = !title.isNullOrBlank()
}
