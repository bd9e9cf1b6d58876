package norlator.mobile.wub.de.apothekeelixier.modules.interaction.domain

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * A drug taking part in an [Interaction].
 */
@Parcelize
data class InteractionDrug(val name: String? = null) : Parcelable
