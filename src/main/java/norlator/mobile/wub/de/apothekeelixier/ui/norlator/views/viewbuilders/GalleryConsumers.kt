package norlator.mobile.wub.de.apothekeelixier.ui.norlator.views.viewbuilders

import android.widget.AdapterViewFlipper
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.PositionInfo
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets.Gallery
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.WidgetController

/**
 * Fills the gallery with its pictures while its page is shown (and flips them if it plays by itself); on any other
 * page it stops and lets the pictures go.
 */
internal class GalleryPathConsumer(
    private val model: Gallery,
    private val imagePaths: List<String>,
    private val flipper: AdapterViewFlipper,
    private val autoplay: Boolean
) : Consumer<PositionInfo> {

    override fun accept(positionInfo: PositionInfo) {
        if (model.isSamePage(positionInfo)) {
            if (flipper.adapter == null) {
                flipper.adapter = GalleryViewBuilder.GalleryAdapter(imagePaths, model.frame)
            }
            if (autoplay) flipper.startFlipping()
        } else {
            flipper.stopFlipping()
            flipper.adapter = null
        }
    }
}

/** Lets through the events of the gallery's own page. */
internal class GalleryWidgetFilter(private val model: Gallery) : Predicate<WidgetController.WidgetEvent> {
    override fun test(event: WidgetController.WidgetEvent): Boolean =
        event.articleIndex == model.articleIndex && event.pageIndex == model.pageIndex
}

/** When the gallery's page view is destroyed, its subscriptions end. */
internal class GalleryEventConsumer(private val disposables: CompositeDisposable) : Consumer<WidgetController.WidgetEvent> {
    override fun accept(event: WidgetController.WidgetEvent) {
        if (event.type == WidgetController.WidgetEventType.ON_DESTROY_VIEW) {
            disposables.dispose()
        }
    }
}
