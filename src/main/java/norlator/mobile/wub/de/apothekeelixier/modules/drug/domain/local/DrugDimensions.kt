package norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Measures of a dosage form in thousandths of the shown unit; 0 means unknown.
 */
@Parcelize
data class DrugDimensions(val diameter: Long = 0,
                          val height: Long = 0,
                          val width: Long = 0,
                          val length: Long = 0,
                          val weight: Long = 0) : Parcelable {
    val hasAnyDimensions: Boolean
        get() = listOf(diameter, height, width, length, weight).any { it > 0 }

    companion object {
        val NO_DIMENSIONS = DrugDimensions()
    }
}
