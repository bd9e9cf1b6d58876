package norlator.mobile.wub.de.apothekeelixier.modules.interaction.domain

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * A double therapy: drugs that treat the same thing.
 */
@Parcelize
data class DuplicateTreatment(val drugs: List<DrugDuplicatedTreatments> = emptyList()) : Parcelable
