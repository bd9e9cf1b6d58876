/*
 * Models the text blocks of the new home screen as a sealed family: pharmacy info, weekly opening
 * hours, today's opening hours and the nearest emergency pharmacy. Every subclass carries the same
 * heading and body styling. A renderer can therefore style any TextWidget through these base
 * properties and branch on the subclass only for its content. HomeScreenWidget keeps fonts and
 * alignment nullable; here they are non-null, with defaults from Font() and FontAlignment(). Only
 * InfoWidget adds a field of its own, compact, which defaults to false.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.models

import android.graphics.Rect
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.HomeScreenWidget
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.HomeScreenWidget.AnchorType
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.HomeScreenWidget.Font
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.HomeScreenWidget.FontAlignment

/** A text widget of the new home screen: a heading and a body, in design units. */
sealed class TextWidget : NewHomeScreenWidget() {
    /**
     * Defaults to an empty Rect, with all edges at 0.
     */
    abstract val frame: Rect
    abstract val anchorType: AnchorType
    /**
     * FontAlignment() defaults to Gravity.START.
     */
    abstract val fontAlignment: FontAlignment
    /**
     * Font() defaults to the regular Roboto typeface. Heading and body fonts are set separately,
     * so changing one leaves the other as it is.
     */
    abstract val headingFont: Font
    abstract val bodyFont: Font
    /**
     * Both sizes default to 0f, as they do in HomeScreenWidget.
     */
    abstract val headingFontSize: Float
    abstract val bodyFontSize: Float
    /**
     * Both colours default to 0, as they do in HomeScreenWidget.
     */
    abstract val headingColor: Int
    abstract val bodyColor: Int

    /** Pharmacy name and address; [compact] puts the address on fewer lines. */
    data class InfoWidget(
        val compact: Boolean = false,
        override val frame: Rect = Rect(),
        override val anchorType: AnchorType = AnchorType.NONE,
        override val fontAlignment: FontAlignment = FontAlignment(),
        override val headingFont: Font = Font(),
        override val bodyFont: Font = Font(),
        override val headingFontSize: Float = 0f,
        override val bodyFontSize: Float = 0f,
        override val headingColor: Int = 0,
        override val bodyColor: Int = 0
    ) : TextWidget()

    /** Opening hours of the week. */
    data class OpeningHoursWidget(
        override val frame: Rect = Rect(),
        override val anchorType: AnchorType = AnchorType.NONE,
        override val fontAlignment: FontAlignment = FontAlignment(),
        override val headingFont: Font = Font(),
        override val bodyFont: Font = Font(),
        override val headingFontSize: Float = 0f,
        override val bodyFontSize: Float = 0f,
        override val headingColor: Int = 0,
        override val bodyColor: Int = 0
    ) : TextWidget()

    /** Opening hours of today. */
    data class TodayOpeningHoursWidget(
        override val frame: Rect = Rect(),
        override val anchorType: AnchorType = AnchorType.NONE,
        override val fontAlignment: FontAlignment = FontAlignment(),
        override val headingFont: Font = Font(),
        override val bodyFont: Font = Font(),
        override val headingFontSize: Float = 0f,
        override val bodyFontSize: Float = 0f,
        override val headingColor: Int = 0,
        override val bodyColor: Int = 0
    ) : TextWidget()

    /** The nearest emergency pharmacy. */
    data class EmergencyServiceWidget(
        override val frame: Rect = Rect(),
        override val anchorType: AnchorType = AnchorType.NONE,
        override val fontAlignment: FontAlignment = FontAlignment(),
        override val headingFont: Font = Font(),
        override val bodyFont: Font = Font(),
        override val headingFontSize: Float = 0f,
        override val bodyFontSize: Float = 0f,
        override val headingColor: Int = 0,
        override val bodyColor: Int = 0
    ) : TextWidget()
}
