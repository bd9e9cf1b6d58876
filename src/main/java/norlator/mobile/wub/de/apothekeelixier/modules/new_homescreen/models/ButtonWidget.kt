/*
 * Models the image buttons of the new home screen as a sealed family, so a when over ButtonWidget
 * can cover every case without an else branch. All subclasses share the frame, the anchor, the
 * highlight colour, the background image and the rounded flag. Each subclass adds only what its
 * action needs: a url, an image frame, or both an image frame and a badge frame. The anchor reuses
 * HomeScreenWidget's AnchorType, so old and new home-screen models place buttons the same way.
 * Each subclass is a data class: two buttons with equal fields but different subclasses are not
 * equal.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.models

import android.graphics.Rect
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.HomeScreenWidget
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets.WidgetKind

/** An image button of the new home screen, in design units. */
sealed class ButtonWidget : NewHomeScreenWidget() {
    /**
     * StandardButtonWidget defaults to UNKNOWN. The other subclasses default to the kind of their
     * class, though a caller may pass another kind.
     */
    abstract val kind: WidgetKind
    /**
     * Defaults to an empty Rect, with all four edges at 0.
     */
    abstract val frame: Rect
    abstract val anchorType: HomeScreenWidget.AnchorType
    /**
     * Defaults to 0 in every subclass.
     */
    abstract val highlightColor: Int
    /**
     * Nullable, and null by default in every subclass.
     */
    abstract val backgroundImage: String?
    abstract val rounded: Boolean

    /** Opens the feature of [kind]. */
    data class StandardButtonWidget(
        override val kind: WidgetKind = WidgetKind.UNKNOWN,
        override val frame: Rect = Rect(),
        override val anchorType: HomeScreenWidget.AnchorType = HomeScreenWidget.AnchorType.NONE,
        override val highlightColor: Int = 0,
        override val backgroundImage: String? = null,
        override val rounded: Boolean = false
    ) : ButtonWidget()

    /** Opens [url] in the browser. */
    data class LinkWidget(
        val url: String = "",
        override val kind: WidgetKind = WidgetKind.LINK_BUTTON,
        override val frame: Rect = Rect(),
        override val anchorType: HomeScreenWidget.AnchorType = HomeScreenWidget.AnchorType.NONE,
        override val highlightColor: Int = 0,
        override val backgroundImage: String? = null,
        override val rounded: Boolean = false
    ) : ButtonWidget()

    /** Opens the pharmacy's chat. */
    data class ChatButtonWidget(
        override val kind: WidgetKind = WidgetKind.CHAT,
        override val frame: Rect = Rect(),
        override val anchorType: HomeScreenWidget.AnchorType = HomeScreenWidget.AnchorType.NONE,
        override val highlightColor: Int = 0,
        override val backgroundImage: String? = null,
        override val rounded: Boolean = false
    ) : ButtonWidget()

    /** Shows the newest magazine cover in [imageFrame]. */
    data class MagazinesWidget(
        val imageFrame: Rect = Rect(),
        override val kind: WidgetKind = WidgetKind.MAGAZINES,
        override val frame: Rect = Rect(),
        override val anchorType: HomeScreenWidget.AnchorType = HomeScreenWidget.AnchorType.NONE,
        override val highlightColor: Int = 0,
        override val backgroundImage: String? = null,
        override val rounded: Boolean = false
    ) : ButtonWidget()

    /** Shows the newest issue cover in [imageFrame] and the new-issue count in [badgeFrame]. */
    data class NorlatorWidget(
        val imageFrame: Rect = Rect(),
        val badgeFrame: Rect = Rect(),
        override val kind: WidgetKind = WidgetKind.NORLATOR,
        override val frame: Rect = Rect(),
        override val anchorType: HomeScreenWidget.AnchorType = HomeScreenWidget.AnchorType.NONE,
        override val highlightColor: Int = 0,
        override val backgroundImage: String? = null,
        override val rounded: Boolean = false
    ) : ButtonWidget()
}
