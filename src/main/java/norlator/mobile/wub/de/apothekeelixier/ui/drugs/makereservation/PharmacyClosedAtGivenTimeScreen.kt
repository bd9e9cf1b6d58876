package norlator.mobile.wub.de.apothekeelixier.ui.drugs.makereservation

import javax.inject.Inject

/**
 * The notice that the pharmacy is closed at the chosen pickup time. The reservation form shows it
 * as the error of its date and hour fields, so this screen has nothing of its own to show.
 */
class PharmacyClosedAtGivenTimeScreen @Inject constructor()
