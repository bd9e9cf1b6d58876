package norlator.mobile.wub.de.apothekeelixier.modules.new_norlator.domain.widgets

import android.graphics.Rect
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets.NorlatorPosition

/** Play button for the audio file at [audioPath] (a file of the unpacked issue); [theme] picks the icon colour. */
data class NorlatorAudioWidget(
    override val bounds: Rect = Rect(),
    override val position: NorlatorPosition = NorlatorPosition(0, 0),
    val audioPath: String = "",
    val theme: WidgetTheme = WidgetTheme.WHITE
) : NorlatorScreenWidget()
