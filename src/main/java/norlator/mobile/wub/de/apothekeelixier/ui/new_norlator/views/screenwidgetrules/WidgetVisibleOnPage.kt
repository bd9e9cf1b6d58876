/*
 * Turns the controller's event stream into the visibility of one widget's page, for the widget
 * rules to subscribe to.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.new_norlator.views.screenwidgetrules

import io.reactivex.Observable
import norlator.mobile.wub.de.apothekeelixier.modules.new_norlator.domain.widgets.NorlatorScreenWidget
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.WidgetController
import javax.inject.Inject

/** Whether the page of a widget is shown: true when it resumes, false when it pauses. */
class WidgetVisibleOnPage @Inject constructor(private val widgetController: WidgetController) {

    /**
     * Only events for the widget's article and page pass. ON_DESTROY_VIEW is dropped, ON_RESUME
     * maps to true and ON_PAUSE to false. distinctUntilChanged removes repeats, so RESUME, RESUME,
     * PAUSE yields true, false.
     */
    operator fun invoke(widget: NorlatorScreenWidget): Observable<Boolean> =
        widgetController.eventObservable()
            .filter { it.articleIndex == widget.position.articlePosition && it.pageIndex == widget.position.position }
            .filter { it.type != WidgetController.WidgetEventType.ON_DESTROY_VIEW }
            .map { it.type == WidgetController.WidgetEventType.ON_RESUME }
            .distinctUntilChanged()
}
