/*
 * Shows the pharmacy list for picking a pharmacy again. It takes a view model scoped to the
 * activity, observes its pharmacy items, events and loading flag, and feeds a typed RecyclerView
 * adapter. A non-empty item list switches the ViewAnimator to the results child and is submitted
 * with a fixed header row in front. An empty list or a Loaded event switches to the empty child.
 * Scrolling reports the first and last visible positions back through loadVisibleRange, and the
 * first submission into an empty adapter reports them at once, so onViewCreated must attach the
 * adapter and assign changePharmacyViewModel before any observer delivers.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ViewAnimator
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import norlator.mobile.wub.de.apothekeelixier.commons.FragmentUtils
import norlator.mobile.wub.de.apothekeelixier.domain.changepharmacy.model.ChangePharmacyEvent
import norlator.mobile.wub.de.apothekeelixier.domain.changepharmacy.model.LoadingItem
import norlator.mobile.wub.de.apothekeelixier.domain.changepharmacy.model.PharmacyDetailsItem
import norlator.mobile.wub.de.apothekeelixier.domain.changepharmacy.model.PharmacyItem
import norlator.mobile.wub.de.apothekeelixier.domain.changepharmacy.model.PharmacySearchEntry
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment
import norlator.mobile.wub.de.apothekeelixier.ui.formatting.PharmacyFormatter
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ItemComparator
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ItemViewHolder
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.TypedViewHolderAdapter
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ViewHolderFactory
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.LoadingLayout
import javax.inject.Inject
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class ChangePharmacyFragment : BaseFragment(R.layout.fragment_change_pharmacy_list) {

    @Inject
    internal lateinit var viewModelFactory: ViewModelProvider.Factory

    @Inject
    internal lateinit var changePharmacyScreenNavigation: ChangePharmacyScreenNavigation

    private lateinit var changePharmacyViewModel: ChangePharmacyViewModel

    @Inject
    internal lateinit var pharmacySearchFormatter: PharmacyFormatter

    override fun getAppNavigation(): AppNavigation = AppNavigation.SETTINGS_RESELECT_APO

    /**
     * Registers all three observers against viewLifecycleOwner, so they end with the view and are
     * added again on each onViewCreated. LiveData only delivers once that lifecycle is started,
     * which comes after changePharmacyViewModel is assigned.
     */
    private val onViewModelReady: (ChangePharmacyViewModel) -> Unit = { viewModel ->
        viewModel.pharmacyItems.observe(viewLifecycleOwner, Observer { pharmacies ->
            when {
                // An empty list only flips to the empty child and leaves the adapter's previous
                // items in place. A non-empty one is turned into a List with toList for
                // submitResults.
                pharmacies.isEmpty() -> showEmptyState()
                else -> submitResults(pharmacies.toList())
            }
        })

        viewModel.events.observe(viewLifecycleOwner, Observer { event ->
            when (event) {
                is ChangePharmacyEvent.Loaded -> {
                    // A Loaded event shows the empty child whatever the current items are; any
                    // other event type falls through the when and is ignored.
                    showEmptyState()
                }
            }
        })


        viewModel.loading
            .observe(viewLifecycleOwner, Observer { loading ->

                requireView()
                    .findViewById<LoadingLayout>(R.id.uiChangePharmacyLoading)
                    .setLoadingVisible(loading)
            })
    }

    /**
     * Wraps the lambda in a ScrollListener and returns the receiver so the call chains after
     * apply.
     */
    private fun RecyclerView.addScrollListener(onScrolled: () -> Unit): RecyclerView {
        addOnScrollListener(ScrollListener(onScrolled))
        return this
    }

    /**
     * dx and dy are ignored. RecyclerView also calls onScrolled with zero deltas when the visible
     * range changes after a layout pass, so the range is reported then too.
     */
    private class ScrollListener(private val onScrolled: () -> Unit) : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            onScrolled.invoke()
        }
    }

    private val adapter = TypedViewHolderAdapter.Builder<Any>()
        .apply {
            // Each item is keyed by its hashCode widened to Long. The header singleton always
            // yields 1, and results yield whatever their own hashCode returns.
            setItemComparator(ItemComparator<Any> { it.hashCode().toLong() })
            addBinding(PharmacySearchHeaderBinding(R.layout.li_pharmacy_search_header, PharmacySearchHeader::class.java))
            addBinding(LoadingBinding(R.layout.li_pharmacy_search_loading, LoadingItem::class.java))
            // Both result bindings use the li_pharmacy_search layout and carry the fragment so
            // their holders can reach pharmacySearchFormatter.
            addBinding(PharmacySearchBinding(R.layout.li_pharmacy_search, PharmacySearchEntry::class.java, this@ChangePharmacyFragment))
            addBinding(PharmacyDetailsBinding(R.layout.li_pharmacy_search, PharmacyDetailsItem::class.java, this@ChangePharmacyFragment))
        }
        .build()

    private class PharmacySearchHeaderBinding(
        private val layoutId: Int,
        type: Class<PharmacySearchHeader>
    ) : ViewHolderFactory<PharmacySearchHeader>(layoutId, type) {
        override fun createViewHolder(parent: ViewGroup): ItemViewHolder<Any> =
            object : ItemViewHolder<Any>(layoutId, parent) {
                // The header has nothing to bind
                override fun bind(data: Any) = Unit
            }
    }

    private class LoadingBinding(
        private val layoutId: Int,
        type: Class<LoadingItem>
    ) : ViewHolderFactory<LoadingItem>(layoutId, type) {
        override fun createViewHolder(parent: ViewGroup): ItemViewHolder<Any> =
            object : ItemViewHolder<Any>(layoutId, parent) {
                // The loading row has nothing to bind
                override fun bind(data: Any) = Unit
            }
    }

    internal class PharmacySearchBinding(
        private val layoutId: Int,
        type: Class<PharmacySearchEntry>,
        val fragment: ChangePharmacyFragment
    ) : ViewHolderFactory<PharmacySearchEntry>(layoutId, type) {
        override fun createViewHolder(parent: ViewGroup): ItemViewHolder<Any> =
            PharmacySearchHolder(this, parent, layoutId, parent)
    }

    internal class PharmacyDetailsBinding(
        private val layoutId: Int,
        type: Class<PharmacyDetailsItem>,
        val fragment: ChangePharmacyFragment
    ) : ViewHolderFactory<PharmacyDetailsItem>(layoutId, type) {
        override fun createViewHolder(parent: ViewGroup): ItemViewHolder<Any> =
            PharmacyDetailsHolder(this, parent, layoutId, parent)
    }


    /**
     * Marker row placed at position 0 of every submitted list. Only the private singleton with id
     * 1 is created, and equals and hashCode both rest on headerId, so each submission carries an
     * equal header.
     */
    private class PharmacySearchHeader(private val headerId: Int) {
        companion object {
            private val instance = PharmacySearchHeader(1)

            fun getInstance() = instance
        }

        override fun toString(): String {
            return "PharmacySearchHeader(id=$headerId)"
        }

        override fun hashCode(): Int {
            return headerId
        }

        override fun equals(other: Any?): Boolean {
            return this === other || (other is PharmacySearchHeader && this.headerId == other.headerId)
        }


    }

    /**
     * These are adapter positions, so the header sits at 0 and result i at i + 1; with 20 results
     * all on screen this reports 0 and 20. With nothing laid out, LinearLayoutManager returns
     * RecyclerView.NO_POSITION (-1).
     */
    private fun reportVisibleItems(layoutManager: LinearLayoutManager) {
        changePharmacyViewModel.loadVisibleRange(
            layoutManager.findFirstVisibleItemPosition(),
            layoutManager.findLastVisibleItemPosition()
        )
    }

    /**
     * Child 0 of the animator is the empty state and child 1 the result list, the index
     * showResults relies on.
     */
    private fun showEmptyState() {
        val listAnimator = requireView().findViewById<ViewAnimator>(R.id.uiChangePharmacyListAnimator)
        FragmentUtils.setDisplayedChild(listAnimator, 0)
    }

    private fun showResults() {
        val listAnimator = requireView().findViewById<ViewAnimator>(R.id.uiChangePharmacyListAnimator)
        FragmentUtils.setDisplayedChild(listAnimator, 1)
    }


    private fun submitResults(results: List<PharmacyItem>) {
        showResults()

        // True only when the adapter held no items before this call; it is read before setItems
        // replaces them, and null current items count as empty.
        val skipScrollReport = adapter.currentItems.orEmpty().isEmpty()

        val pharmacySearchRecycler = requireView().findViewById<RecyclerView>(R.id.uiChangePharmacyRecycler)

        val pharmacySearchLayoutManager = pharmacySearchRecycler.layoutManager as LinearLayoutManager
        // Prepends the header, so 5 results become 6 adapter items.
        adapter.setItems(listOf(PharmacySearchHeader.getInstance()) + results)

        // Clearing first keeps a single scroll listener on the recycler however often results are
        // submitted.
        pharmacySearchRecycler
            .apply { clearOnScrollListeners() }
            .addScrollListener {
                reportVisibleItems(pharmacySearchLayoutManager)
            }

        // The first page of results gets its visible range reported without waiting for a scroll
        requireView()
            .findViewById<RecyclerView>(R.id.uiChangePharmacyRecycler)
            .takeIf { it.layoutManager is LinearLayoutManager }
            ?.takeIf { skipScrollReport }
            ?.also {
                // For example, the first submission of 20 results finds the adapter empty and
                // reports the range now; a later submission only reports on the next scroll
                // callback.
                reportVisibleItems(pharmacySearchLayoutManager)
            }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter is a fragment field, so the same instance, with its items, is attached again
        // when the view is recreated.
        requireView().findViewById<RecyclerView>(R.id.uiChangePharmacyRecycler).apply {
            adapter = this@ChangePharmacyFragment.adapter
        }

        // Scoped to the activity, so the view model outlives this fragment's view and is shared
        // with any other code fetching ChangePharmacyViewModel from that activity.
        ViewModelProvider(requireActivity(), viewModelFactory)[ChangePharmacyViewModel::class.java]
            .also { viewModel ->
                onViewModelReady(viewModel)
            }.also {
                changePharmacyViewModel = it
            }

    }
}
