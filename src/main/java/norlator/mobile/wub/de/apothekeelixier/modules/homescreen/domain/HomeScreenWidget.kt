package norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain

import android.graphics.Rect
import com.devspark.robototextview.RobotoTypefaces
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets.Widget
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets.WidgetKind

/** A button or text widget of the home screen, in design units. */
data class HomeScreenWidget(
    override val kind: WidgetKind = WidgetKind.UNKNOWN,
    val frame: Rect = Rect(),
    val anchorType: AnchorType = AnchorType.NONE,
    val highlightColor: Int = 0,
    val backgroundImage: String? = null,
    val link: String? = null,
    val imageFrame: Rect? = null,
    var badgeFrame: Rect? = null,
    val headingFont: Font? = null,
    val bodyFont: Font? = null,
    val fontAlignment: FontAlignment? = null,
    val headingFontSize: Float = 0f,
    val bodyFontSize: Float = 0f,
    val headingColor: Int = 0,
    val bodyColor: Int = 0,
    val compact: Boolean? = null
) : Widget() {

    /** Corner of the screen a widget is pinned to; NONE places it at its frame. */
    enum class AnchorType { NONE, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }

    /** A Roboto typeface constant of RobotoTypefaces. */
    data class Font(val typeface: Int = RobotoTypefaces.TYPEFACE_ROBOTO_REGULAR)

    /** A Gravity value for the texts. */
    data class FontAlignment(val alignment: Int = android.view.Gravity.START)
}
