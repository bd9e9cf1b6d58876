package norlator.mobile.wub.de.apothekeelixier.ui.widgets

import android.app.Activity
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Passes the life-cycle events of the magazine's article pages to the widgets on them (audio,
 * galleries), while an issue is open in an activity.
 */
@Singleton
class WidgetController @Inject constructor() {

    enum class WidgetEventType {
        ON_RESUME,
        ON_PAUSE,
        ON_DESTROY_VIEW
    }

    /** Something happened to page [pageIndex] of article [articleIndex]. */
    data class WidgetEvent(val type: WidgetEventType, val articleIndex: Int, val pageIndex: Int)

    private val events = PublishSubject.create<WidgetEvent>()

    private var activity: Activity? = null

    fun attach(activity: Activity) {
        this.activity = activity
    }

    fun detach(activity: Activity) {
        if (this.activity === activity) this.activity = null
    }

    /** Events reach the widgets only while an activity is attached. */
    fun dispatchEvent(event: WidgetEvent) {
        if (activity != null) events.onNext(event)
    }

    fun eventObservable(): Observable<WidgetEvent> = events.hide()
}
