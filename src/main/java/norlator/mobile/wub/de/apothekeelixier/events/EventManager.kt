package norlator.mobile.wub.de.apothekeelixier.events

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.NorlatorAudioService
import javax.inject.Inject
import javax.inject.Singleton

/** The app's event bus: what one screen posts reaches every screen subscribed at that moment. */
@Singleton
class EventManager @Inject constructor() {

    private val bus = RxBus()

    init {
        // The audio service is not injected: its playback changes reach the bus here, as AudioEvents.
        NorlatorAudioService.audioEvents().subscribe { bus.post(it) }
    }

    fun bus(): RxBus = bus

    fun post(event: Any) = bus.post(event)

    /** The number of kiosk issues not yet shown, counted by the issue list. */
    fun postNewIssueCount(count: Int) = post(NewIssueCountEvent(count))
}

/** The stream of posted events. */
class RxBus {

    private val subject: Subject<Any> = PublishSubject.create<Any>().toSerialized()

    fun post(event: Any) = subject.onNext(event)

    fun observe(): Observable<Any> = subject.hide()
}

/** [count] kiosk issues are new (not yet shown). */
data class NewIssueCountEvent(val count: Int)
