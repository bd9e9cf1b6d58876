/*
 * Wraps WidgetVisibleOnPage so the stream completes with the page's view, and subscribers end
 * without disposing it themselves.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.new_norlator.views.screenwidgetrules

import io.reactivex.Observable
import norlator.mobile.wub.de.apothekeelixier.modules.new_norlator.domain.widgets.NorlatorScreenWidget
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.WidgetController
import javax.inject.Inject

/** [WidgetVisibleOnPage] that completes when the view of the widget's page is destroyed. */
class WidgetVisibleOnPageAutoDisposedOnDestroy @Inject constructor(
    private val widgetVisibleOnPage: WidgetVisibleOnPage,
    private val widgetController: WidgetController
) {

    /**
     * takeUntil completes the visibility stream at the first matching destroy event; values
     * emitted before it are delivered as usual.
     */
    operator fun invoke(widget: NorlatorScreenWidget): Observable<Boolean> =
        widgetVisibleOnPage(widget).takeUntil(
            widgetController.eventObservable().filter {
                // Same article and page test as in WidgetVisibleOnPage, so a destroy event for
                // another page leaves this stream running.
                it.type == WidgetController.WidgetEventType.ON_DESTROY_VIEW &&
                    it.articleIndex == widget.position.articlePosition && it.pageIndex == widget.position.position
            }
        )
}
