/*
 * Shows articles in a vertical pager, with a progress view in front until the article data arrive.
 * Once the view exists, observers are bound to the injected view model, and then loading starts
 * for the position taken from the arguments. Article info from the view model swaps the progress
 * view for the pager. Current-page values move the pager, and percentages update the progress
 * text.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.article

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import norlator.mobile.wub.de.apothekeelixier.ui.article.navigation.ArticleNavigationController
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.VerticalViewPager
import norlator.mobile.wub.de.apothekeelixier.commons.argument
import norlator.mobile.wub.de.apothekeelixier.commons.withArguments
import javax.inject.Inject
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class ArticleFragment : BaseFragment() {
    @Inject
    lateinit var articleFragmentViewModel: ArticleFragmentViewModel

    @Inject
    lateinit var navigationController: ArticleNavigationController

    /**
     * Read from the fragment arguments under POSITION_KEY, as written by newInstance. It feeds
     * both the view tag and the load request.
     */
    private val position: Int by argument(POSITION_KEY)

    /**
     * Runs on each article-info emission. It hides the progress view, then gives the pager the
     * navigation controller's listener and a fresh adapter. The position and count here come from
     * the view model, not from the arguments.
     */
    private fun showPager(position: Int, articleCount: Int) {
        requireView().findViewById<VerticalViewPager>(R.id.verticalPager).visibility = View.VISIBLE
        requireView().findViewById<RelativeLayout>(R.id.progress_view).visibility = View.GONE
        requireView().findViewById<VerticalViewPager>(R.id.verticalPager).setOnPageChangeListener(
            navigationController.pageChangeListener(position)
        )
        requireView().findViewById<VerticalViewPager>(R.id.verticalPager).adapter = ArticlePagerAdapter(childFragmentManager, position, articleCount)
    }

    private inner class ViewModelBinder {
        fun bindViewModel(viewModel: ArticleFragmentViewModel) {

            // The destructured position shadows the fragment's argument property inside this
            // lambda.
            viewModel.getArticleInfo().observe(viewLifecycleOwner, Observer { (position,articleCount)->
                showPager(position,articleCount)
            })

            viewModel.getCurrentPage().observe(viewLifecycleOwner, Observer { pageNo ->
                requireView().findViewById<VerticalViewPager>(R.id.verticalPager)
                    .currentItem = pageNo
            })

            viewModel.getProgressPercent().observe(viewLifecycleOwner, Observer { percent ->
                if(requireView().findViewById<RelativeLayout>(R.id.progress_view).visibility == View.VISIBLE ) {
                    requireView().findViewById<TextView>(R.id.progress_text).text = "$percent%"
                }
            })
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binder = createViewModelBinder()
        binder.bindViewModel(articleFragmentViewModel)
        // The observers are attached before the load starts. All of them use viewLifecycleOwner,
        // so they are removed together with the view.
        articleFragmentViewModel.loadArticle(position)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_vertical_pager, container, false)
        // R.string.article_tag is formatted with %d, so the tag holds that resource's integer id,
        // not its text. An underscore and the position follow it.
        view.tag = String.format("%d_%d", R.string.article_tag, position)
        return view
    }

    override fun onDestroy() {
        view?.findViewById<VerticalViewPager>(R.id.verticalPager)?.adapter = null
        super.onDestroy()
    }

    private fun createViewModelBinder() = ViewModelBinder()

    companion object {
        private const val POSITION_KEY = "POSITION_KEY"
        private const val ARTICLE_COUNT_KEY = "ARTICLE_COUNT_KEY"

        // Builds the fragment with position and article count in its arguments under the two keys
        // above.
        fun newInstance(position: Int, articleCount:Int): ArticleFragment {
            return ArticleFragment().withArguments(
                POSITION_KEY to position, ARTICLE_COUNT_KEY to articleCount
            )
        }
    }
}
