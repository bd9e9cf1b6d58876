package norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain

import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets.Widget
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets.WidgetKind

/** The home-screen block with special offers and news. */
data class HomeScreenMasterWidget(
    val offers: Boolean = false,
    val news: Boolean = false,
    override val kind: WidgetKind = WidgetKind.MASTER
) : Widget()
