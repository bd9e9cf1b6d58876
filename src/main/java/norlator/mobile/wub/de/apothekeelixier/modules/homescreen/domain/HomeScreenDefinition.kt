package norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain

import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets.Widget

/** One layout of the home screen: background image and widgets. */
data class HomeScreenDefinition(
    val backgroundImage: String? = null,
    val widgetsProper: List<Widget> = emptyList()
)
