package norlator.mobile.wub.de.apothekeelixier.modules.new_norlator.domain.widgets

/** Colour of a page widget's icons, chosen to stand out on the page. */
enum class WidgetTheme { BLACK, WHITE }
