/*
 * Shows a filterable list of article teasers next to an optional details pane, and drives both
 * from a KnowledgeViewModel2 whose LiveData streams it observes. onViewCreated first gets that
 * view model and subscribes to it. It then hands over the fragment arguments together with a
 * KnowledgeViewModel scoped to the parent fragment, and wires listeners on the list, the reload
 * view and the details pane. When the inflated layout has no details pane, a selection launches
 * ArticleDetailsActivity with the view model's current state. Otherwise the list highlight and the
 * view model's selected article are updated together. Saved state passes through the view model in
 * onSaveInstanceState and onViewStateRestored, so both rely on onViewCreated having set viewModel.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.knowledge

import norlator.mobile.wub.de.apothekeelixier.commons.withArguments
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import android.widget.ViewAnimator

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.reddit.indicatorfastscroll.FastScrollItemIndicator
import com.reddit.indicatorfastscroll.FastScrollerThumbView
import com.reddit.indicatorfastscroll.FastScrollerView

import norlator.mobile.wub.de.apothekeelixier.modules.articles.domain.search.ArticleTypes
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import norlator.mobile.wub.de.apothekeelixier.ui.articledetails.ArticleDetailsActivity
import norlator.mobile.wub.de.apothekeelixier.ui.articledetails.ArticleDetailsLayout
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment
import norlator.mobile.wub.de.apothekeelixier.ui.displayable.DisplayableTeaserItem
import norlator.mobile.wub.de.apothekeelixier.ui.displayable.TeaserItem
import norlator.mobile.wub.de.apothekeelixier.ui.displayable.TeaserItemId
import norlator.mobile.wub.de.apothekeelixier.ui.emptyviews.WubEmptyWithReloadView
import norlator.mobile.wub.de.apothekeelixier.ui.main.BackButtonClient

import javax.inject.Inject

import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * Presents articles from different sources.
 */
class KnowledgeFragment : BaseFragment(), BackButtonClient {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory
    /**
     * Assigned in onViewCreated; the state callbacks and every observer read it, so touching it
     * before the view exists throws UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: KnowledgeViewModel2

    @Inject
    lateinit var deviceType: DeviceType

    @Inject
    lateinit var recyclerViewItemAnimation: androidx.recyclerview.widget.RecyclerView.ItemAnimator


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The view model writes its own state into the bundle; onViewStateRestored hands the same
        // bundle back to it.
        viewModel.saveState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoped to this fragment, so configuration changes keep the same instance; its observers
        // are registered before the arguments are loaded.
        viewModel = ViewModelProvider(this, viewModelFactory).get(KnowledgeViewModel2::class.java)
        observeViewModel(viewModel)

        // Missing arguments become an empty bundle. The second view model comes from the parent
        // fragment's store, so it is shared with whatever else asks the parent for it, and
        // requireParentFragment throws if this fragment is not nested.
        viewModel.loadArguments(arguments ?: Bundle.EMPTY, ViewModelProvider(requireParentFragment(), viewModelFactory).get(KnowledgeViewModel::class.java))

        // The details pane is optional; where it exists, cross links inside an article go through
        // openArticle.
        view.findViewById<ArticleDetailsLayout>(R.id.uiTeaserDetails)?.apply {
            onCrossLinkSelected = this@KnowledgeFragment::openArticle
        }

        themer.tintBackgrounds(view.findViewById<WubEmptyWithReloadView>(R.id.uiKnowledgeReload))
        // The reload button on the error view retries loading through the view model.
        view.findViewById<WubEmptyWithReloadView>(R.id.uiKnowledgeReload).onReload = { viewModel.reload() }

        setupTeaserList()
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // A null bundle becomes Bundle.EMPTY, so restoreState also runs on first creation.
        viewModel.restoreState(savedInstanceState ?: Bundle.EMPTY)
    }

    /** Asks the view model to handle the back button click. */
    override val backButtonAction: (() -> Boolean)
        get() = {
            viewModel.handleBack { teaserItemId ->
                requireView().findViewById<TeaserListLayout>(R.id.uiTeaserList).selectItem(teaserItemId)
                // handleBack supplies the item to go back to, and both the list highlight and the
                // loaded article move to it; the Boolean returned to the back-button host is
                // whatever handleBack returns.
                viewModel.selectArticle(teaserItemId.articleTypes, teaserItemId.articleId)
            }
        }

    /*################################################## UI Show Actions ###################################################*/

    /** Shows the teaser list. */
    private fun showArticleList(articles: List<TeaserItem>) {
        showContent()
        requireView().findViewById<TeaserListLayout>(R.id.uiTeaserList).apply {
            // The injected animator is reassigned each time new teaser data arrives.
            itemAnimator = recyclerViewItemAnimation
            listData = articles
        }

        // Selects the first element on a tablet
        articles.firstOrNull()?.also {
            // Only tablets open the first teaser automatically; an empty list selects nothing, and
            // phones wait for a tap.
            if (deviceType.isTablet()) {
                requireView().findViewById<TeaserListLayout>(R.id.uiTeaserList).selectItem(it.id)
                viewModel.selectArticle(it.articleClass, it.articleId)
            }
        }
    }

    /** Shows the selected article. */
    private fun showContent() {
        requireView().findViewById<ViewAnimator>(R.id.uiKnowledgeAnimator).apply {
            // Child 0 holds the list and details; the view only switches when another child is
            // shown.
            if (displayedChild != 0) displayedChild = 0
        }
    }

    /** Shows the teaser load error form. */
    private fun showError() {
        requireView().findViewById<ViewAnimator>(R.id.uiKnowledgeAnimator).apply {
            // Child 1 is the reload view.
            if (1 != displayedChild) displayedChild = 1
        }
    }

    /*################################################## Observe ViewModel ###################################################*/

    private fun observeViewModel(viewModel: KnowledgeViewModel2) {

        // Any load error replaces the content with the reload view; the error value itself is
        // ignored.
        viewModel.loadErrors().observe(viewLifecycleOwner, Observer {
            showError()
        })

        viewModel.teaserItems().observe(viewLifecycleOwner, Observer {
            showArticleList(it)
        })

        viewModel.filterText().observe(viewLifecycleOwner, Observer {
            requireView().findViewById<TeaserListLayout>(R.id.uiTeaserList).filterItems(it)
        })

        viewModel.selectedArticle().observe(viewLifecycleOwner, Observer {
            // Each emission is a pair of article and article type.
            val (article, articleTypes) = it

            showContent()

            // The article type is set before the article; both calls do nothing when the layout
            // has no details pane.
            requireView().findViewById<ArticleDetailsLayout>(R.id.uiTeaserDetails)?.currentArticleClass = articleTypes
            requireView().findViewById<ArticleDetailsLayout>(R.id.uiTeaserDetails)?.currentArticle = article
        })

        // An article that fails to load only logs and shows a toast, and the list stays visible.
        viewModel.articleErrors().observe(viewLifecycleOwner, Observer {
            it.printStackTrace()
            Toast.makeText(requireContext(), R.string.error_loading_article_details, Toast.LENGTH_SHORT).show()
        })
    }

    /*################################################## Observe UI Actions ###################################################*/

    /** Opens the the article in a new activity. */
    private fun openArticleActivity(articleId: String, articleTypes: ArticleTypes, state: State) {
        // activity!! throws if the fragment is detached; the view model's details state is
        // forwarded to the new activity.
        startActivity(ArticleDetailsActivity.createIntent(activity!!, articleId, articleTypes, state.detailsState))
    }

    /** Opens the selected article from within the article details view. */
    private fun openArticle(item: TeaserItemId) {
        val articleId = item.articleId
        val articleClass = item.articleTypes

        // The state is captured before the selection changes below.
        val state = viewModel.currentState()

        // Opens a new activity if no details view is present
        val articleDetailsLayout = requireView().findViewById<ArticleDetailsLayout>(R.id.uiTeaserDetails)

        // Without a details pane the article opens in a new activity, and the list selection and
        // view model stay untouched.
        if (articleDetailsLayout == null) {
            openArticleActivity(articleId, articleClass, state)
            return
        }

        // Cross links reset the selection first, whereas list taps in openDetails clear the
        // current article instead.
        viewModel.resetSelection()
        requireView().findViewById<TeaserListLayout>(R.id.uiTeaserList).selectItem(item)

        viewModel.selectArticle(articleClass, articleId)
    }

    /** Selects the corresponding teaser item as current article in the list. */
    private fun openDetails(item: TeaserItemId) {
        val state = viewModel.currentState()

        // Opens a new activity if no details view is present
        val articleDetailsLayout = requireView().findViewById<ArticleDetailsLayout>(R.id.uiTeaserDetails)

        if (articleDetailsLayout == null) {
            openArticleActivity(item.articleId, item.articleTypes, state)
            return
        }

        requireView().findViewById<TeaserListLayout>(R.id.uiTeaserList).selectItem(item)

        // The shown article is cleared before the new one is requested.
        viewModel.clearArticle()
        viewModel.selectArticle(item.articleTypes, item.articleId)
    }

    /*################################################## Init Views ###################################################*/

    /** Initializes the teaser list. */
    private fun setupTeaserList() {
        // The selection highlight matches the automatic first-item selection, which also happens
        // only on tablets.
        requireView().findViewById<TeaserListLayout>(R.id.uiTeaserList).showSelector = deviceType.isTablet()
        requireView().findViewById<TeaserListLayout>(R.id.uiTeaserList).themer = themer
        requireView().findViewById<TeaserListLayout>(R.id.uiTeaserList).onFilter = FilterListener(viewModel)
        // List taps go to openDetails, while cross links from the details pane go to openArticle.
        requireView().findViewById<TeaserListLayout>(R.id.uiTeaserList).articleSelectedListener = this::openDetails

        setupFastScroller()
    }

    /** Initializes the fast scroller on the teaser list */
    private fun setupFastScroller() {
        // The whole fast-scroller setup is skipped when the layout has no fast scroller.
        requireView().findViewById<FastScrollerView>(R.id.fastScrollView)?.apply {
            val scrollerAdapter =
                FastScrollerAdapter(this, context)

            val list = requireView().findViewById<TeaserListLayout>(R.id.uiTeaserList)

            // The RecyclerView with id list inside TeaserListLayout is the one the scroller
            // follows.
            val recyclerView = list.findViewById<RecyclerView>(R.id.list)

            // Each position's indicator is the first title character, uppercased, so "aspirin"
            // gives "A"; an empty title gives null and no indicator. The cast throws if an item is
            // not a DisplayableTeaserItem.
            this.setupWithRecyclerView(recyclerView, { position ->
                val item = list.listData[position] as DisplayableTeaserItem
                item.title.getOrNull(0)?.let {
                    FastScrollItemIndicator.Text(
                        it.uppercaseChar().toString()
                    )
                }
            })

            // The built-in scrolling is turned off, and ItemIndicatorListener with scrollerAdapter
            // handles indicator selection instead.
            this.useDefaultScroller = false
            this.itemIndicatorSelectedCallbacks += ItemIndicatorListener(scrollerAdapter, this@KnowledgeFragment)

            requireView().findViewById<FastScrollerThumbView>(R.id.fastScrollThumbView)?.setupWithFastScroller(this)
        }

        // This call sits outside the apply block, so it runs whether or not the scroller views
        // were found.
        themer.tintFastScroller(
            requireView().findViewById<FastScrollerView>(R.id.fastScrollView),
            requireView().findViewById(R.id.fastScrollThumbView)
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_knowledge, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaches the listeners set in onViewCreated and setupTeaserList; the view is still
        // available here because super has not yet cleared it.
        requireView().findViewById<TeaserListLayout>(R.id.uiTeaserList).resetListeners()
        requireView().findViewById<ArticleDetailsLayout>(R.id.uiTeaserDetails)?.resetCrossLinkListener()
    }

    companion object FragmentFactory {
        const val OPTION_EXTRA = "OPTION_EXTRA"
        const val LANGUAGE_SELECTION_ENABLED_EXTRA = "LANGUAGE_SELECTION_ENABLED_EXTRA"

        fun newInstance(option: KnowledgeSection, languageSelectionEnabled: Boolean) =
            KnowledgeFragment().apply {
                // The section is stored by ordinal, so reading it back through
                // KnowledgeSection.fromOrdinal depends on the enum's declaration order.
                this.withArguments(OPTION_EXTRA to option.ordinal, LANGUAGE_SELECTION_ENABLED_EXTRA to languageSelectionEnabled)
            }
    }
}
