package norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.emergency

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/** A pharmacy on emergency duty: its name, address with map position, and phone. */
@Parcelize
data class EmergencyPharmacy(
    val name: String,
    val location: Location,
    val contact: Contact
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
