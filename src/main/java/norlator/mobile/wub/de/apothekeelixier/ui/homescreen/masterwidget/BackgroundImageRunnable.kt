/*
 * Fills an image request for a widget background. The file comes from the image provider for the
 * style's image name, and the target size is the widget's frame times the device scale factor.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.homescreen.masterwidget

import android.widget.ImageView
import norlator.mobile.wub.de.apothekeelixier.commons.ImageRequestBuilder
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.business.HomeScreenWidgetImageProvider
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.HomeScreenWidget
import norlator.mobile.wub.de.apothekeelixier.utils.DimensionUtils

/** Passed to load for a widget's background: the style's image file, sized to the widget's scaled frame. */
class BackgroundImageRunnable(
    private val backgroundImage: String,
    @Suppress("unused") private val view: ImageView,
    private val imageProvider: HomeScreenWidgetImageProvider,
    private val widget: HomeScreenWidget
) : (ImageRequestBuilder) -> Unit {

    /**
     * Sets the file first, then width and height in one chain on the builder that width returns.
     */
    override fun invoke(request: ImageRequestBuilder) {
        request.setFile(imageProvider.provide(backgroundImage))
        // With a frame of 150 by 100 and a scale factor of 1.5, the request asks for 225 by 150
        // pixels; toInt truncates, so 100.5 would become 100.
        request.width(
            (widget.frame.width() * DimensionUtils.scaleFactor()).toInt()
        ).height(
            (widget.frame.height() * DimensionUtils.scaleFactor()).toInt()
        )
    }
}
