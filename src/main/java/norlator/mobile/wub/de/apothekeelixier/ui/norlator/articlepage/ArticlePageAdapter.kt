package norlator.mobile.wub.de.apothekeelixier.ui.norlator.articlepage

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import javax.inject.Inject

/** The reader's pager: one item per article of the issue, each showing the article's page. */
class ArticlePageAdapter @Inject constructor(activity: AppCompatActivity) :
    FragmentStatePagerAdapter(activity.supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private var articleCount = 0

    fun setArticleCount(count: Int) {
        articleCount = count
        notifyDataSetChanged()
    }

    override fun getCount(): Int = articleCount

    override fun getItem(position: Int): Fragment = ArticlePageFragment.newInstance(position, 0)
}
