package norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.models

import androidx.annotation.StringRes

/** A message row of the interaction details: the text, or the message resource when the text is null. */
data class MessageItem(val text: String?, @StringRes val messageRes: Int) : InteractionDetailsItem
