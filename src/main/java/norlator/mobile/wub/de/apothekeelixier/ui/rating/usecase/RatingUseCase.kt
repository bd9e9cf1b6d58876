package norlator.mobile.wub.de.apothekeelixier.ui.rating.usecase

import norlator.mobile.wub.de.apothekeelixier.domain.rating.RatingManager
import javax.inject.Inject

/** Whether a list shows the rating prompt that the user's last saved item made due. */
class RatingUseCase @Inject constructor(private val ratingManager: RatingManager) {

    val dialogResult: RatingManager.DialogResult
        get() = if (ratingManager.isPromptDue()) RatingManager.DialogResult.PromptState else RatingManager.DialogResult.NoAction
}
