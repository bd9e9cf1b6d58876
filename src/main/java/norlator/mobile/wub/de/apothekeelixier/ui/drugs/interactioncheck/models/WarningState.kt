/*
 * Passed from the details list to the screen that opens the matching dialog: a double therapy, or
 * an interaction of severity 1 or 2, each carrying what that dialog shows.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.models

import norlator.mobile.wub.de.apothekeelixier.modules.interaction.domain.DuplicateTreatment
import norlator.mobile.wub.de.apothekeelixier.modules.interaction.domain.Interaction

/** The warning whose details are to be shown. */
sealed class WarningState {

    class DoubleTherapy(val treatment: DuplicateTreatment) : WarningState()

    class Severity1(val interaction: Interaction) : WarningState()

    class Severity2(val interaction: Interaction) : WarningState()
}
