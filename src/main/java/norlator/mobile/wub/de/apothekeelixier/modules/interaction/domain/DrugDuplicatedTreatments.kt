package norlator.mobile.wub.de.apothekeelixier.modules.interaction.domain

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * A drug taking part in a [DuplicateTreatment].
 */
@Parcelize
data class DrugDuplicatedTreatments(val name: String? = null) : Parcelable
