/*
 * One gallery widget read from an issue manifest; its article and page indices tie it to its page,
 * and isSamePage compares them with the page shown now.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets

import android.graphics.Rect
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.PositionInfo

/** Image gallery on an issue page: images under [directoryPath] shown in [frame]. */
data class Gallery(
    val articleIndex: Int = 0,
    val pageIndex: Int = 0,
    val frame: Rect = Rect(),
    val tapArea: Rect? = null,
    val directoryPath: String? = null,
    val paths: List<String>? = null,
    val isLooping: Boolean = false,
    val showTime: Int = 0,
    val animationTime: Int = 0,
    val type: GalleryAnimType = GalleryAnimType.FADE,
    override val kind: WidgetKind = WidgetKind.GALLERY
) : Widget() {

    enum class GalleryAnimType { FADE, FLIP }

    /**
     * Both indices must match: a gallery at (1, 2) matches PositionInfo(1, 2) but not (2, 1).
     */
    fun isSamePage(positionInfo: PositionInfo): Boolean =
        positionInfo.articleIndex == articleIndex && positionInfo.pageIndex == pageIndex
}
