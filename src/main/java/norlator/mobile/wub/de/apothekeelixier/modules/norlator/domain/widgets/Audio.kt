package norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets

import android.graphics.Rect

/** Play button on an issue page for the audio file [directoryPath] + [path]. */
data class Audio(
    val articleIndex: Int = 0,
    val pageIndex: Int = 0,
    val frame: Rect = Rect(),
    val directoryPath: String? = null,
    val path: String? = null,
    val color: PlayBtnColor = PlayBtnColor.WHITE,
    override val kind: WidgetKind = WidgetKind.AUDIO
) : Widget() {

    enum class PlayBtnColor { BLACK, WHITE }
}
