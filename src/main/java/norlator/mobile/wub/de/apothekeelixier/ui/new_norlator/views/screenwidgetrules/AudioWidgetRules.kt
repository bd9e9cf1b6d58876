/*
 * Wires an audio widget that is rendered as an ImageView. It installs a click listener, subscribes
 * to the widget's on-page visibility stream, and keeps the play/pause icon in step with the shared
 * playback state. Playback state reaches the view through bindPlayingState, and that subscription
 * is handed to listenToOnDestroyEvents together with the widget's position. resolveIcon picks one
 * of four drawables from the playing flag and the widget theme.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.new_norlator.views.screenwidgetrules

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import norlator.mobile.wub.de.apothekeelixier.domain.usecases.AudioPlaybackState
import norlator.mobile.wub.de.apothekeelixier.modules.new_norlator.domain.widgets.NorlatorAudioWidget
import norlator.mobile.wub.de.apothekeelixier.modules.new_norlator.domain.widgets.NorlatorScreenWidget
import norlator.mobile.wub.de.apothekeelixier.modules.new_norlator.domain.widgets.WidgetTheme
import norlator.mobile.wub.de.apothekeelixier.utils.rx.ErrorConsumer
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class AudioWidgetRules(
    private val widgetVisibleOnPage: WidgetVisibleOnPage,
    private val listenToOnDestroyEvents: ListenToOnDestroyEvents,
    private val isAudioPlaying: AudioPlaybackState
) : NorlatorScreenWidgetRules {

    @SuppressLint("CheckResult")
    override fun invoke(view: View, widget: NorlatorScreenWidget) {
        val audioWidget = widget as? NorlatorAudioWidget
        val imageView = view as? ImageView
        // If either cast fails, for example with a gallery widget or a non-image view, invoke does
        // nothing.
        if (audioWidget != null && imageView != null) {

            imageView.setOnClickListener(AudioClickListener(imageView, audioWidget))

            // createPlayingDisposer runs while this chain is being built. The playing-state
            // subscription therefore starts right away, not when the visibility stream is
            // subscribed. doOnSubscribe then receives the consumer it returns.
            widgetVisibleOnPage(widget)
                .doOnSubscribe(createPlayingDisposer(imageView, audioWidget))
                .subscribe(
                    AudioWidgetConsumer(audioWidget, imageView),
                    ErrorConsumer("", AudioErrorHandler())
                )
        }
    }

    private fun bindPlayingState(targetView: ImageView, audioWidget: NorlatorAudioWidget): Disposable {
        return isAudioPlaying.start()
            .subscribe {
                targetView.setImageResource(resolveIcon(audioWidget, it))
            }
    }

    private fun createPlayingDisposer(targetView: ImageView, audioWidget: NorlatorAudioWidget): Consumer<Disposable> {
        val playingState = bindPlayingState(targetView, audioWidget)
        return listenToOnDestroyEvents(audioWidget.position, PlayingDisposer(playingState))
    }

    /**
     * Branch order matters because the playing cases are tested first. Playing with theme WHITE
     * gives the white pause icon, and not playing with theme BLACK gives the black play icon. Any
     * theme other than BLACK falls through to a white icon.
     */
    private fun resolveIcon(audioWidget: NorlatorAudioWidget, playing: Boolean): Int = when {
        playing && audioWidget.theme == WidgetTheme.BLACK -> R.drawable.ic_audio_pause_black
        playing -> R.drawable.ic_audio_pause_white
        audioWidget.theme == WidgetTheme.BLACK -> R.drawable.ic_audio_play_black
        else -> R.drawable.ic_audio_play_white
    }

}
