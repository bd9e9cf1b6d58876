package norlator.mobile.wub.de.apothekeelixier.ui.knowledge

import android.content.Context
import android.util.SparseArray
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import norlator.mobile.wub.de.apothekeelixier.ui.magazines.MagazinesFragment
import norlator.mobile.wub.de.apothekeelixier.ui.news.NewsFragment

/**
 * The knowledge screen's tabs: the news, the magazines page and the teaser list of each knowledge section; the
 * adviser and the glossary lists, the articles with translations, follow the language picked in the article language
 * menu (the menu is there only when [languageMenuEnabled]).
 */
class KnowledgePagerAdapter(
    private val context: Context,
    fragmentManager: FragmentManager,
    private val sections: List<KnowledgeSection>,
    @Suppress("unused") private val languageMenuEnabled: Boolean
) : FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val pages = SparseArray<Fragment>()

    fun sectionAt(position: Int): KnowledgeSection = sections[position]

    /** Whether the page is a teaser list, which the toolbar's search filters. */
    fun isTeaserList(position: Int): Boolean = sections[position] != KnowledgeSection.NEWS && sections[position] != KnowledgeSection.MAGAZINES

    /** The page's fragment once the pager has made it. */
    fun pageAt(position: Int): Fragment? = pages[position]

    override fun getCount(): Int = sections.size

    override fun getPageTitle(position: Int): CharSequence = context.getString(sections[position].resourceId)

    override fun getItem(position: Int): Fragment = when (val section = sections[position]) {
        KnowledgeSection.NEWS -> NewsFragment()
        KnowledgeSection.MAGAZINES -> MagazinesFragment()
        else -> KnowledgeFragment.newInstance(section, section == KnowledgeSection.ADVISER || section == KnowledgeSection.GLOSSARY)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any =
        super.instantiateItem(container, position).also { pages.put(position, it as Fragment) }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        pages.remove(position)
        super.destroyItem(container, position, item)
    }
}
