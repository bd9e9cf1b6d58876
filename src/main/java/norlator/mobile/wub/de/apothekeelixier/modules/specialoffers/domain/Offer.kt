/*
 * Holds a special offer and makes it Parcelable by hand. writeToParcel flattens the nested Pricing
 * and OfferValidity into single fields, and CREATOR reads them back in the same order to rebuild
 * both objects. A field added to the constructor must be written and read at the same position in
 * both places.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.specialoffers.domain

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

/** A special offer of the pharmacy; kept with cart orders as JSON. */
data class Offer(
    val pzn: String? = null,
    val title: String = "",
    val description: String? = null,
    val offerDetailsText: String? = null,
    val obligatoryText: String? = null,
    val imageUrl: String? = null,
    val pricing: Pricing = Pricing(),
    val validity: OfferValidity = OfferValidity(),
    val isValid: Boolean = true
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(pzn)
        out.writeString(title)
        out.writeString(description)
        out.writeString(offerDetailsText)
        out.writeString(obligatoryText)
        out.writeString(imageUrl)
        // writeValue keeps a null price apart from 0.0; readValue gives back a boxed Double or
        // null.
        out.writeValue(pricing.price)
        out.writeString(pricing.perUnit)
        // writeSerializable also carries an open end as null, which readSerializable returns as
        // null.
        out.writeSerializable(validity.from)
        out.writeSerializable(validity.until)
        // isValid travels as 1 or 0; any non-zero int reads back as true.
        out.writeInt(if (isValid) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Offer> = object : Parcelable.Creator<Offer> {
            // A null title falls back to the empty string, matching the constructor default.
            override fun createFromParcel(source: Parcel): Offer = Offer(
                source.readString(),
                source.readString() ?: "",
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                Pricing(source.readValue(Double::class.java.classLoader) as Double?, source.readString()),
                OfferValidity(source.readSerializable() as Date?, source.readSerializable() as Date?),
                source.readInt() != 0
            )

            override fun newArray(size: Int): Array<Offer?> = arrayOfNulls(size)
        }
    }
}
