package norlator.mobile.wub.de.apothekeelixier.modules.popover

import android.graphics.Rect
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * A pop-over of a magazine page: the picture file shown over the page in [imageBounds] (design units), zoomable or
 * not, modal (closed only by its button) or not, with its background and close-button themes.
 */
@Parcelize
data class PopOverView(
    val isModal: Boolean,
    val isZoomable: Boolean,
    private val imageBounds: Rect,
    val backgroundTheme: PopOverTheme?,
    val popoverTheme: PopOverTheme?,
    val imagePath: String?
) : Parcelable {

    fun getImageBounds(): Rect = Rect(imageBounds)
}
