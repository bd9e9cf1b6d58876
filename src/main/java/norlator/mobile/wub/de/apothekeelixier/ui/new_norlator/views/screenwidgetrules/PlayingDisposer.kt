package norlator.mobile.wub.de.apothekeelixier.ui.new_norlator.views.screenwidgetrules

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action

/** Ends an audio widget's subscription to the playback state. */
class PlayingDisposer(private val playingState: Disposable) : Action {
    override fun run() = playingState.dispose()
}
