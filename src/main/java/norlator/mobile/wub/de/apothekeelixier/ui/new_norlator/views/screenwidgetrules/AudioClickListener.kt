package norlator.mobile.wub.de.apothekeelixier.ui.new_norlator.views.screenwidgetrules

import android.view.View
import android.widget.ImageView
import norlator.mobile.wub.de.apothekeelixier.modules.new_norlator.domain.widgets.NorlatorAudioWidget
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.NorlatorAudioService

/** A tap on the audio button plays the widget's file, or stops it when it is the one playing. */
class AudioClickListener(
    private val imageView: ImageView,
    private val widget: NorlatorAudioWidget
) : View.OnClickListener {

    override fun onClick(view: View) {
        val context = imageView.context
        val current = NorlatorAudioService.playbackState().blockingFirst()
        if (current.isPlaying && current.path == widget.audioPath) {
            NorlatorAudioService.stopPlayback(context)
        } else {
            NorlatorAudioService.play(context, widget.audioPath)
        }
    }
}
