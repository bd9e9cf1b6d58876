package norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets

/** Common model of the widgets placed on the home screen and on issue pages. */
abstract class Widget {
    abstract val kind: WidgetKind
}
