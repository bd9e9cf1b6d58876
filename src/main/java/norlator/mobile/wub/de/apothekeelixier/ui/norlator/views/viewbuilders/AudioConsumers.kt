package norlator.mobile.wub.de.apothekeelixier.ui.norlator.views.viewbuilders

import android.content.Context
import android.view.View
import android.widget.ImageView
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.NorlatorAudioService
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.PositionInfo
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets.Audio
import norlator.mobile.wub.de.apothekeelixier.ui.commons.AudioEvent
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.WidgetController

/** A tap plays the file at [path], or stops it when it is the one playing. */
internal class AudioClickListener(private val context: Context, private val path: String) : View.OnClickListener {
    override fun onClick(view: View) {
        val current = NorlatorAudioService.playbackState().blockingFirst()
        if (current.isPlaying && current.path == path) {
            NorlatorAudioService.stopPlayback(context)
        } else {
            NorlatorAudioService.play(context, path)
        }
    }
}

/** When another page is shown, the file at [path] stops if it is the one playing. */
internal class AudioPathConsumer(
    private val model: Audio,
    private val context: Context,
    private val path: String
) : Consumer<PositionInfo> {
    override fun accept(positionInfo: PositionInfo) {
        val onPage = positionInfo.articleIndex == model.articleIndex && positionInfo.pageIndex == model.pageIndex
        val current = NorlatorAudioService.playbackState().blockingFirst()
        if (!onPage && current.isPlaying && current.path == path) {
            NorlatorAudioService.stopPlayback(context)
        }
    }
}

/** Shows pause while the file at [path] plays and play otherwise, in the widget's colour. */
internal class AudioStateConsumer(
    private val path: String,
    private val imageView: ImageView,
    private val model: Audio,
    private val pauseBlack: Int,
    private val pauseWhite: Int,
    private val playBlack: Int,
    private val playWhite: Int
) : Consumer<AudioEvent> {
    override fun accept(event: AudioEvent) {
        val playing = event.playing && event.path == path
        val black = model.color == Audio.PlayBtnColor.BLACK
        imageView.setImageResource(
            when {
                playing && black -> pauseBlack
                playing -> pauseWhite
                black -> playBlack
                else -> playWhite
            }
        )
    }
}

/** Lets through the events of the audio widget's own page. */
internal class AudioPositionFilter(private val model: Audio) : Predicate<WidgetController.WidgetEvent> {
    override fun test(event: WidgetController.WidgetEvent): Boolean =
        event.articleIndex == model.articleIndex && event.pageIndex == model.pageIndex
}

/** When the page view is destroyed, the widget's subscriptions end, the audio-state one among them. */
internal class AudioWidgetEventConsumer(
    private val disposables: CompositeDisposable,
    private val audioState: Disposable
) : Consumer<WidgetController.WidgetEvent> {
    override fun accept(event: WidgetController.WidgetEvent) {
        if (event.type == WidgetController.WidgetEventType.ON_DESTROY_VIEW) {
            audioState.dispose()
            disposables.dispose()
        }
    }
}
