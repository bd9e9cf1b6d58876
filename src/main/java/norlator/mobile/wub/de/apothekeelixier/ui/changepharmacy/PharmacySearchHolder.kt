/*
 * Binds a PharmacySearchEntry's pharmacy into the result row: the name as title, a subtext built
 * by the fragment's pharmacySearchFormatter, and an icon from the app assets chosen by
 * cooperationId. Both texts are enabled only when the pharmacy has an app subscription. The holder
 * reaches the formatter through its PharmacySearchBinding, and each bind attaches a new
 * SearchClickListener with the pharmacy and the holder.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import com.squareup.picasso.Picasso
import norlator.mobile.wub.de.apothekeelixier.domain.changepharmacy.model.PharmacySearchEntry
import norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy.ChangePharmacyFragment.PharmacySearchBinding
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ItemViewHolder
import mobile.wub.de.SertuernerApothekeEverswinkel.R

internal class PharmacySearchHolder(
    private val binding: PharmacySearchBinding,
    parent: ViewGroup,
    @LayoutRes layoutId: Int,
    viewGroup: ViewGroup
) : ItemViewHolder<Any>(layoutId, viewGroup) {
    override fun bind(data: Any) {
        val result = (data as PharmacySearchEntry).pharmacy

        itemView.findViewById<TextView>(R.id.uiPharmacyResultTitle).apply {
            text = result.name
            isEnabled = result.hasAppSubscription
        }

        itemView.findViewById<TextView>(R.id.uiPharmacyResultSubtext).apply {
            // Reads through the binding to the fragment instance held by the adapter. The
            // formatter is a lateinit injected field, so reading it before injection throws.
            text = binding.fragment.pharmacySearchFormatter.format(result)
            isEnabled = result.hasAppSubscription
        }

        // An empty cooperationId passes null, leaving Picasso on the placeholder logo; otherwise
        // the id names the asset folder, as in cooperations/id/icon_auswahl.png.
        val request = Picasso.get().load(
            if (result.cooperationId.isNotEmpty()) {
                "file:///android_asset/cooperations/" + result.cooperationId + "/icon_auswahl.png"
            } else {
                null
            }
        )
        request.fit()
        request.centerInside()
        request.error(R.drawable.ic_logo_normal_svg)
        request.placeholder(R.drawable.ic_logo_normal_svg)
        request.into(itemView.findViewById<ImageView>(R.id.uiPharmacyResultIcon))

        // Replaced on each bind so a recycled row never keeps the previous pharmacy's listener.
        itemView.setOnClickListener(
            SearchClickListener(result, this)
        )
    }

}
