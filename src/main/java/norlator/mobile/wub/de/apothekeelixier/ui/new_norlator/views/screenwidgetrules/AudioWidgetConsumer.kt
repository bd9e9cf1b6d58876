/*
 * Consumes an audio widget's page visibility: a false value stops playback only when this widget's
 * file is the one playing, and a true value does nothing.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.new_norlator.views.screenwidgetrules

import android.widget.ImageView
import io.reactivex.functions.Consumer
import norlator.mobile.wub.de.apothekeelixier.modules.new_norlator.domain.widgets.NorlatorAudioWidget
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.NorlatorAudioService

/** When the widget's page is left, its audio stops if it is the one playing. */
class AudioWidgetConsumer(
    private val widget: NorlatorAudioWidget,
    private val imageView: ImageView
) : Consumer<Boolean> {

    override fun accept(visible: Boolean) {
        // blockingFirst waits for the first playback state and reads it on the calling thread.
        val current = NorlatorAudioService.playbackState().blockingFirst()
        // The path check keeps audio started by another widget playing when this widget's page is
        // left.
        if (!visible && current.isPlaying && current.path == widget.audioPath) {
            NorlatorAudioService.stopPlayback(imageView.context)
        }
    }
}
