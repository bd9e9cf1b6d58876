package norlator.mobile.wub.de.apothekeelixier.ui.new_norlator.views.screenwidgetrules

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets.NorlatorPosition
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.WidgetController
import javax.inject.Inject

/**
 * Ends a widget's subscriptions with its page: handed the subscription being made, it disposes that and the
 * [PlayingDisposer] when the view of the page at the position is destroyed.
 */
class ListenToOnDestroyEvents @Inject constructor(private val widgetController: WidgetController) {

    operator fun invoke(position: NorlatorPosition, playingDisposer: PlayingDisposer): Consumer<Disposable> =
        Consumer { subscription ->
            var destroyListener: Disposable? = null
            destroyListener = widgetController.eventObservable()
                .filter {
                    it.type == WidgetController.WidgetEventType.ON_DESTROY_VIEW &&
                        it.articleIndex == position.articlePosition && it.pageIndex == position.position
                }
                .firstElement()
                .subscribe {
                    subscription.dispose()
                    playingDisposer.run()
                    destroyListener?.dispose()
                }
        }
}
