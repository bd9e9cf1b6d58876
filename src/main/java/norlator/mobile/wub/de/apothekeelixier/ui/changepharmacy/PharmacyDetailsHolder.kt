/*
 * Binds a PharmacyDetailsItem into the shared pharmacy result row: the name as title,
 * addressString as subtext, and a cooperation icon loaded with Picasso. Both texts are enabled
 * only when the details have a subscription. PharmacyDetailsBinding in the fragment creates these
 * holders, and each call to bind also attaches a fresh click listener carrying the details, the
 * item and the holder.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import com.squareup.picasso.Picasso
import norlator.mobile.wub.de.apothekeelixier.domain.changepharmacy.model.PharmacyDetailsItem
import norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy.ChangePharmacyFragment.PharmacyDetailsBinding
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ItemViewHolder
import mobile.wub.de.SertuernerApothekeEverswinkel.R

internal class PharmacyDetailsHolder(
    private val binding: PharmacyDetailsBinding,
    parent: ViewGroup,
    @LayoutRes layoutId: Int,
    viewGroup: ViewGroup
) : ItemViewHolder<Any>(layoutId, viewGroup) {

    override fun bind(data: Any) {

        // The cast smart-casts data for the rest of the method, which is why data.details below
        // needs no cast.
        val details = (data as PharmacyDetailsItem).details
        itemView.findViewById<TextView>(R.id.uiPharmacyResultTitle).apply {
            text = details.name
            isEnabled = details.hasSubscription
        }

        itemView.findViewById<TextView>(R.id.uiPharmacyResultSubtext).apply {
            text = data.details.addressString
            isEnabled = details.hasSubscription
        }

        val request = Picasso.get().load(
            if (details.cooperation?.cooperationReferenceKey != null) {
                "file:///android_asset/cooperations/" + details.cooperation?.cooperationReferenceKey + "/icon_auswahl.png"
            } else {
                null
            })
        // fit waits until the ImageView has a size and scales into it; the same logo serves as
        // both placeholder and error image.
        request.fit()
        request.centerInside()
        request.error(R.drawable.ic_logo_normal_svg)
        request.placeholder(R.drawable.ic_logo_normal_svg)
        request.into(itemView.findViewById<ImageView>(R.id.uiPharmacyResultIcon))

        // Set on every bind because a recycled holder would otherwise keep the listener of the row
        // it showed before.
        itemView.setOnClickListener(
            PharmacyDetailsClickListener(details, data, this)
        )
    }

}
