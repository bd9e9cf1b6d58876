package norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.details

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item

/**
 * The item a details screen shows, and from which list it was opened.
 */
sealed class ItemDetailsView : Parcelable {
    abstract val item: Item

    /** Opened from my list. */
    @Parcelize
    data class MyDrugs(override val item: Item) : ItemDetailsView()

    /** Opened as a leaflet. */
    @Parcelize
    data class Leaflet(override val item: Item) : ItemDetailsView()
}
