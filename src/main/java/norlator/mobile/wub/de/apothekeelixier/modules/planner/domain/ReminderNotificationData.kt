package norlator.mobile.wub.de.apothekeelixier.modules.planner.domain

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

/**
 * One due dose shown as a line of the reminder notification: the drug's name and its dosage, if set; [pzn] finds the drug in the inventory.
 */
@Parcelize
data class ReminderNotificationData(
    val drugName: String,
    val dosage: Double?,
    val pzn: String? = null
) : Parcelable
