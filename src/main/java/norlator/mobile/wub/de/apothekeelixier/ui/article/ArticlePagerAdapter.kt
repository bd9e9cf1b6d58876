/*
 * Supplies a pager with the pageCount page fragments of one article, each made on demand. Under
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the shown page is resumed. FragmentStatePagerAdapter
 * saves the state of off-screen pages and drops their fragments.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.article

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import norlator.mobile.wub.de.apothekeelixier.ui.norlator.articlepage.ArticlePageFragment

/** The pages of the article at [articleIndex], one [ArticlePageFragment] each. */
class ArticlePagerAdapter(
    fragmentManager: FragmentManager,
    private val articleIndex: Int,
    private val pageCount: Int
) : FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * The count is fixed when the adapter is built, so a different page count needs a new adapter.
     */
    override fun getCount(): Int = pageCount

    /**
     * Called only when the pager has no fragment or saved state for the position, so each call
     * makes a fresh instance.
     */
    override fun getItem(position: Int): Fragment = ArticlePageFragment.newInstance(articleIndex, position)
}
