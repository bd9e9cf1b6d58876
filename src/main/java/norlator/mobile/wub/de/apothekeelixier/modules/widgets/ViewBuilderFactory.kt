/*
 * Maps each NewHomeScreenWidget to a NewViewBuilder by its model class. Buttons and texts each
 * share one builder, a container gets a fresh MasterWidgetBuilder on every call, and any other
 * widget gets a builder that returns no view. The button builder picks the view class by button
 * subtype, and the text builder scales fonts by device type. Both set the model on the view and
 * tag it with the widget's WidgetKind.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.widgets

import android.view.View
import android.view.ViewGroup
import norlator.mobile.wub.de.apothekeelixier.homescreen.master.MasterWidgetBuilder
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.models.ButtonWidget
import norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.models.ContainerWidget
import norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.models.NewHomeScreenWidget
import norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.models.TextWidget
import norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.views.MagazinesButtonWidget
import norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.views.NewViewBuilder
import norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.views.NorlatorButtonWidget
import norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.views.StandardButtonWidgetView
import norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.views.StandardTextWidgetView
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets.WidgetKind
import javax.inject.Inject

/**
 * Chooses the view of a new home-screen widget: image buttons (magazine and issue buttons with their cover), text
 * widgets, the master widget with offers and news. Each view is tagged with its widget kind, as the home screen
 * finds the issue badge and the emergency text by that tag.
 */
class ViewBuilderFactory @Inject constructor(private val deviceType: DeviceType) {

    /**
     * The unchecked cast widens MasterWidgetBuilder to the common builder type; the when only
     * chooses it for a ContainerWidget.
     */
    @Suppress("UNCHECKED_CAST")
    fun builderFor(widget: NewHomeScreenWidget): NewViewBuilder<NewHomeScreenWidget> = when (widget) {
        is ButtonWidget -> buttonBuilder
        is TextWidget -> textBuilder
        is ContainerWidget -> MasterWidgetBuilder() as NewViewBuilder<NewHomeScreenWidget>
        else -> noView
    }

    private val buttonBuilder = object : NewViewBuilder<NewHomeScreenWidget> {
        override fun getView(model: NewHomeScreenWidget, parent: ViewGroup): View {
            // This cast relies on builderFor handing this builder only ButtonWidget models; any
            // other model throws ClassCastException.
            val button = model as ButtonWidget
            // MagazinesWidget and NorlatorWidget get their own views; every other button subtype
            // gets the standard button view.
            val view = when (button) {
                is ButtonWidget.MagazinesWidget -> MagazinesButtonWidget(parent.context)
                is ButtonWidget.NorlatorWidget -> NorlatorButtonWidget(parent.context)
                else -> StandardButtonWidgetView(parent.context)
            }
            view.model = button
            // The home screen finds views by this tag, so it must stay the widget's kind.
            view.tag = button.kind
            return view
        }
    }

    private val textBuilder = object : NewViewBuilder<NewHomeScreenWidget> {
        override fun getView(model: NewHomeScreenWidget, parent: ViewGroup): View {
            val text = model as TextWidget
            return StandardTextWidgetView(parent.context).apply {
                this.model = text
                // Fonts are applied with the ratio: smaller on tablets, as the old home screen did.
                textRatio = if (deviceType.isTablet()) TABLET_TEXT_RATIO else PHONE_TEXT_RATIO
                // Text models carry no kind of their own, so kindOf derives it from the subtype.
                tag = kindOf(text)
            }
        }
    }

    private val noView = object : NewViewBuilder<NewHomeScreenWidget> {
        // A null view means the widget gets none, so callers of getView must handle null here.
        override fun getView(model: NewHomeScreenWidget, parent: ViewGroup): View? = null
    }

    /**
     * This when has no else branch, so it must cover every TextWidget subtype; a new subtype will
     * not compile until it is given a kind here.
     */
    private fun kindOf(widget: TextWidget): WidgetKind = when (widget) {
        is TextWidget.InfoWidget -> WidgetKind.INFO
        is TextWidget.OpeningHoursWidget -> WidgetKind.OPENING_HRS
        is TextWidget.TodayOpeningHoursWidget -> WidgetKind.TODAY_OPENING_HRS
        is TextWidget.EmergencyServiceWidget -> WidgetKind.EMERGENCY
    }

    /**
     * For example, a tablet sets textRatio to 0.75 and a phone to 0.85.
     */
    companion object {
        private const val TABLET_TEXT_RATIO = 0.75f
        private const val PHONE_TEXT_RATIO = 0.85f
    }
}
