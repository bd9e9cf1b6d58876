/*
 * Builds view holders for DosageImage rows. Each holder inflates layoutId and, when bound, has
 * Picasso load the image from the item's URL into its root view.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.details

import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.LayoutRes
import com.squareup.picasso.Picasso
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.DosageImage
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ItemViewHolder
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ViewHolderFactory

/** A picture of the dosage form in the leaflet's image grid. */
class DosageImageHolder(
    @LayoutRes private val layoutId: Int,
    clazz: Class<DosageImage>,
    private val view: DosageFromImagesView
) : ViewHolderFactory<DosageImage>(layoutId, clazz) {

    override fun createViewHolder(parent: ViewGroup): ItemViewHolder<DosageImage> =
        object : ItemViewHolder<DosageImage>(layoutId, parent) {
            override fun bind(dataItem: DosageImage) {
                // The cast requires the layout's root to be an ImageView; Picasso loads the
                // picture into it asynchronously.
                Picasso.get().load(dataItem.url).into(itemView as ImageView)
            }
        }
}
