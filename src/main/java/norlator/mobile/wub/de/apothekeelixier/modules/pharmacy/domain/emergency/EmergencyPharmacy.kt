package norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.emergency

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/** A pharmacy on emergency duty: its name, address with map position, phone, distance and duty time. */
@Parcelize
data class EmergencyPharmacy(
    val name: String,
    val location: Location,
    val contact: Contact,
    /** From the place searched, in km. */
    val distanceKm: Double? = null,
    /** The duty's start and end, yyyy-MM-ddTHH:mm. */
    val dutyFrom: String? = null,
    val dutyUntil: String? = null
) : Parcelable {

    @Parcelize
    data class Location(val address: Address, val geoLocation: GeoLocation?) : Parcelable

    @Parcelize
    data class Address(val street: String, val postalCode: String, val city: String) : Parcelable

    @Parcelize
    data class GeoLocation(val latitude: Double, val longitude: Double) : Parcelable

    @Parcelize
    data class Contact(val phone: String) : Parcelable
}
