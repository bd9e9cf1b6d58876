package norlator.mobile.wub.de.apothekeelixier.domain.usecases

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.NorlatorAudioService
import javax.inject.Inject

/** Whether issue audio is playing now and whenever that changes, on the main thread. */
class AudioPlaybackState @Inject constructor() {

    fun start(): Observable<Boolean> =
        NorlatorAudioService.playbackState().map { it.isPlaying }.distinctUntilChanged().observeOn(AndroidSchedulers.mainThread())
}
