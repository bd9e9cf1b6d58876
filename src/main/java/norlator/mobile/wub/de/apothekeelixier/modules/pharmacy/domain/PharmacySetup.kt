/*
 * Carries the selected pharmacy's customer number between Android components as a Parcelable. The
 * NO_CUSTOMER_NUMBER sentinel marks a setup with no pharmacy chosen, and getDefault returns it in
 * the generic app.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import norlator.mobile.wub.de.apothekeelixier.utils.AppConfig

@Keep
data class PharmacySetup(val customerNumber: String) : Parcelable {

    val isInitialized get() = customerNumber != NO_CUSTOMER_NUMBER

    /**
     * Only customerNumber is written, so createFromParcel must read back exactly this one string.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(customerNumber)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        const val NO_CUSTOMER_NUMBER = ""
        fun getDefault() = if(AppConfig.Companion.isGenericApp()) PharmacySetup(NO_CUSTOMER_NUMBER) else PharmacySetup("1358845")

        @JvmField
        val CREATOR: Parcelable.Creator<PharmacySetup> = object : Parcelable.Creator<PharmacySetup> {
            override fun createFromParcel(parcel: Parcel): PharmacySetup {
                // The !! throws NullPointerException if the parcel holds a null string here.
                return PharmacySetup(parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<PharmacySetup?> {
                return arrayOfNulls(size)
            }
        }
    }
}
