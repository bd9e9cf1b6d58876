package norlator.mobile.wub.de.apothekeelixier.modules.interaction.domain

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * An interaction between the named drugs.
 */
@Parcelize
data class Interaction(val drugs: List<InteractionDrug> = emptyList()) : Parcelable
