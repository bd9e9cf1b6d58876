package norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders

import org.threeten.bp.LocalDate

import javax.inject.Inject

/**
 * Today's date in the system zone, injectable so the reminder form can be given another "today".
 */
open class LocalDateNowProvider @Inject constructor() {

    open operator fun invoke(): LocalDate = LocalDate.now()
}
