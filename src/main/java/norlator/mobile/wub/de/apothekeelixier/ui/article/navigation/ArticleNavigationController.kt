package norlator.mobile.wub.de.apothekeelixier.ui.article.navigation

import androidx.viewpager.widget.ViewPager
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.PositionInfo
import javax.inject.Inject
import javax.inject.Singleton

/** The page of the open issue that is shown: each article's vertical pager reports its page changes here. */
@Singleton
class ArticleNavigationController @Inject constructor() {

    private val path = BehaviorSubject.createDefault(PositionInfo(0, 0))

    /** The shown page now and whenever it changes. */
    fun currentPath(): Observable<PositionInfo> = path.distinctUntilChanged()

    /** The listener of the pager of article [articleIndex]. */
    fun pageChangeListener(articleIndex: Int): ViewPager.OnPageChangeListener =
        object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                path.onNext(PositionInfo(articleIndex, position))
            }
        }
}
