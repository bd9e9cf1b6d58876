/*
 * Shows a list of news teasers and, when the layout has a details pane, shows the selected article
 * beside the list. Otherwise a tap opens a separate details screen. onViewCreated gets
 * NewsViewModel, attaches observers for its view state and article events, wires the list's
 * listeners and then calls load. The view state switches a ViewAnimator between the list (child 0)
 * and an empty view (child 1), and article events are passed into the details pane. On tablets the
 * first teaser is selected automatically once data arrives.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.news

import android.os.Bundle
import android.view.View
import android.widget.ViewAnimator
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import norlator.mobile.wub.de.apothekeelixier.modules.articles.domain.search.ArticleLanguageCodes
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import norlator.mobile.wub.de.apothekeelixier.ui.articledetails.ArticleDetailsActivity
import norlator.mobile.wub.de.apothekeelixier.ui.articledetails.ArticleDetailsLayout
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment
import norlator.mobile.wub.de.apothekeelixier.ui.displayable.TeaserItemId
import norlator.mobile.wub.de.apothekeelixier.ui.emptyviews.WubEmptyWithReloadView
import javax.inject.Inject
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class NewsFragment: BaseFragment(R.layout.fragment_news) {

    @Inject lateinit var viewModelFactory: ViewModelProvider.Factory
    @Inject lateinit var recyclerViewItemAnimation: RecyclerView.ItemAnimator
    @Inject lateinit var deviceType: DeviceType

    private lateinit var viewModel: NewsViewModel

    private val articleLanguage: ArticleLanguageCodes = ArticleLanguageCodes.DE

    /**
     * This returns a closure instead of observing directly, so onViewCreated can apply it to the
     * view model inside apply. Both observers use viewLifecycleOwner, so they stop when the view
     * is destroyed.
     */
    private fun createViewModelSetup(): (NewsViewModel) -> Unit = { vm ->
        vm.articleEvent()
                .observe(viewLifecycleOwner, Observer {
                    // Each event is a pair of the article and its package id. findViewById returns
                    // null when the layout has no details pane, so on such layouts both
                    // assignments are skipped.
                    val (_article, _articlePackageId) = it

                    requireView().findViewById<ArticleDetailsLayout>(R.id.uiNewsTeaserDetails)?.run {
                        currentArticleClass = _articlePackageId
                    }
                    requireView().findViewById<ArticleDetailsLayout>(R.id.uiNewsTeaserDetails)?.run {
                        currentArticle = _article
                    }
                })

        vm.viewState()
                .observe(viewLifecycleOwner, Observer {
                    // Loading changes nothing, so the child already shown stays until Success or
                    // Empty arrives.
                    when (it) {
                        is NewsViewModel.ViewState.Failure.Empty -> showEmptyState()
                        is NewsViewModel.ViewState.Loading -> Unit
                        is NewsViewModel.ViewState.Success -> showArticles(it.data)
                    }
                })
    }

    /**
     * The animator is switched to the list only if it is not already showing it, and the list gets
     * the data. On tablets the first item is then marked as selected and its class and id go to
     * selectArticle. An empty list shows no selection.
     */
    private fun showArticles(data: List<NewsItem>) {
        val animator = requireView().findViewById<ViewAnimator>(R.id.uiNewsListAnimator)
        if (0 != animator.displayedChild) {
            animator.displayedChild = 0
        }

        requireView().findViewById<NewsListLayout>(R.id.uiNewsTeaserList).setListData(data)
        data.firstOrNull()?.let {
            if (deviceType.isTablet()) {
                requireView().findViewById<NewsListLayout>(R.id.uiNewsTeaserList).selectTeaser(it)
                viewModel.selectArticle(it.articleClass, it.articleId)
            }
        }
    }

    /**
     * Shows the empty view in the animator, switching only if another child is currently
     * displayed.
     */
    private fun showEmptyState() {
        val animator = requireView().findViewById<ViewAnimator>(R.id.uiNewsListAnimator)
        if (1 != animator.displayedChild) {
            animator.displayedChild = 1
        }
    }

    /**
     * If the details pane exists, the article is selected in place through the view model. If the
     * lookup returns null, the elvis branch starts ArticleDetailsActivity with articleLanguage,
     * which is always DE here.
     */
    private fun openDetails(teaserId: TeaserItemId) {
        // TeaserItemId gives the id first and the code second. selectArticle and createIntent take
        // them in different orders.
        val (articleId, articleCode) = teaserId
        requireView().findViewById<ArticleDetailsLayout>(R.id.uiNewsTeaserDetails)?.run {
            viewModel.selectArticle(articleCode, articleId)
        } ?: run  {
            startActivity(
                    ArticleDetailsActivity.createIntent(
                            context!!,
                            articleId,
                            articleCode,
                            articleLanguage
                    )
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // viewModel must be assigned before the list is wired, because NewsFilter and the reload
        // handler both use it.
        viewModel = createViewModelSetup().let { setup ->
            ViewModelProviders.of(this, viewModelFactory).get(NewsViewModel::class.java).apply {
                setup(this)
            }
        }

        requireView().findViewById<NewsListLayout>(R.id.uiNewsTeaserList).let{
            it.setItemAnimator(recyclerViewItemAnimation)
            it.setArticleSelectedListener(this::openDetails)
            it.setShowSelector(deviceType.isTablet())
            it.setOnFilter(NewsFilter(viewModel))
        }

        viewModel.load()

        // The reload view is registered with dialogHelper, and its onReload runs load again.
        dialogHelper
                .attachReloadView(requireView().findViewById<WubEmptyWithReloadView>(R.id.uiNewsReload))

        requireView().findViewById<WubEmptyWithReloadView>(R.id.uiNewsReload).onReload = { viewModel.load() }
    }

    /**
     * The list's listeners are reset while the view still exists, before super tears it down.
     */
    override fun onDestroyView() {
        requireView().findViewById<NewsListLayout>(R.id.uiNewsTeaserList).refresh()
        super.onDestroyView()
    }
}
