package norlator.mobile.wub.de.apothekeelixier.ui.drugs

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.DrugsFragment.DrugsTab
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The tab that the drugs screen shows. Its pager also starts the pages beside that tab, so a page that prompts on its
 * own (its terms, a pharmacy without reservations) waits until its tab is shown.
 */
@Singleton
class ShownDrugsTab @Inject constructor() {

    private val shown = BehaviorSubject.create<DrugsTab>()

    fun show(tab: DrugsTab) {
        if (shown.value != tab) shown.onNext(tab)
    }

    /** Emits each time [tab] comes into view, at once while it is shown. */
    fun whenShown(tab: DrugsTab): Observable<DrugsTab> = shown.filter { it == tab }
}
