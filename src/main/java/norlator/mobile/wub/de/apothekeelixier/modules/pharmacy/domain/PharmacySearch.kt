/*
 * A search result that can travel in Intents and Bundles; @Parcelize generates its Parcelable
 * code.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/** A pharmacy found by the pharmacy search; [id] is its customer number. */
@Parcelize
data class PharmacySearch(
    val id: String,
    val name: String,
    val hasAppSubscription: Boolean,
    val cooperationId: String,
    val location: Location,
    val homepage: String?,
    val contact: Contact,
    val latitude: Double,
    val longitude: Double
) : Parcelable {

    @Parcelize
    data class Location(val address: Address) : Parcelable

    @Parcelize
    data class Address(val street: String, val postalCode: String, val city: String) : Parcelable

    @Parcelize
    data class Contact(val email: String) : Parcelable
}
