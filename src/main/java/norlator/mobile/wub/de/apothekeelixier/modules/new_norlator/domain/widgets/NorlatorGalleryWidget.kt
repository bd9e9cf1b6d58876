package norlator.mobile.wub.de.apothekeelixier.modules.new_norlator.domain.widgets

import android.graphics.Rect
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets.NorlatorPosition

/**
 * Picture gallery on an issue page: [imagePaths] are files of the unpacked issue, shown every [flipInterval] ms
 * (0: only on tap) with a [transition] of [duration] ms; taps count in [clickArea].
 */
data class NorlatorGalleryWidget(
    override val bounds: Rect = Rect(),
    override val position: NorlatorPosition = NorlatorPosition(0, 0),
    val clickArea: Rect = WidgetDefaults.defaultClickArea(),
    val imagePaths: List<String> = emptyList(),
    val isLooping: Boolean = false,
    val flipInterval: Long = 0L,
    val duration: Long = 0L,
    val transition: GalleryTransition = GalleryTransition.FADE
) : NorlatorScreenWidget()
