/*
 * Hosts the preorder screen, hands navigation to preorderNavigation, and delegates its options
 * menu to the injected preorderMenu. Both are chosen under the PREORDER_SCREEN name. A
 * subscription to getPharmacyWhenPreorderVisibleUseCase runs while the view exists. Each pharmacy
 * it emits brings up the no-reservation dialog and overlay and turns the menu off. A small view
 * cache backs findCachedView and is cleared when the view is destroyed.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.preorder

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.ViewModelProvider
import norlator.mobile.wub.de.apothekeelixier.commons.FragmentUtils
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import norlator.mobile.wub.de.apothekeelixier.domain.usecases.CurrentPharmacyUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment
import norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy.NoReservationDialog
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.preordernavigation.PreorderNavigation
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import norlator.mobile.wub.de.apothekeelixier.utils.rx.ErrorConsumer
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import javax.inject.Inject
import javax.inject.Named
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class PreorderFragment : BaseFragment(R.layout.fragment_preorder) {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    @Inject @field:Named(PreorderScreensModule.PREORDER_SCREEN)
    lateinit var preorderNavigation: PreorderNavigation

    @Inject @field:Named(PreorderScreensModule.PREORDER_SCREEN)
    lateinit var preorderMenu: PreorderMenu

    @Inject
    lateinit var getCurrentPharmacyUseCase: CurrentPharmacyUseCase
    @Inject
    lateinit var getPharmacyWhenPreorderVisibleUseCase: PharmacyWhenPreorderVisibleUseCase

    /**
     * Null until the first findCachedView call creates it.
     */
    private var viewCache: HashMap<Int, View>? = null
    private var pharmacyDisposable: Disposable = Disposables.empty()

    private fun subscribeToPharmacy() {
        // Disposing first keeps at most one pharmacy subscription alive when this is called again
        // from the overlay click.
        pharmacyDisposable.dispose()
        pharmacyDisposable = getPharmacyWhenPreorderVisibleUseCase.start()
            .applySchedulers()
            .subscribe({ pharmacy ->
                NoReservationDialog.show(childFragmentManager, pharmacy.phone, pharmacy.email)
                (findCachedView(R.id.uiNoReservationsOverlay) as FrameLayout).setVisible(true)
                (findCachedView(R.id.uiNoReservationsOverlay) as FrameLayout).setOnClickListener {
                    // Tapping the overlay disposes and restarts the subscription, so the dialog
                    // can be shown again on the next emission.
                    subscribeToPharmacy()
                }
                // Hides this fragment's options menu while the no-reservation overlay is shown.
                setHasOptionsMenu(false)
            }, ErrorConsumer("Could not get view pager navigation event for preorder."))
    }

    override fun getAppNavigation(): AppNavigation = preorderNavigation.appNavigation

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        // Subscribe before opening the preorder navigation so emissions caused by opening it are
        // not missed.
        subscribeToPharmacy()

        preorderNavigation.openPreorder()
    }

    override fun onResume() {
        super.onResume()
        // Only this fragment's menu is kept, so the panes never add items of their own; see
        // onOptionsItemSelected.
        FragmentUtils.forEachFragment(childFragmentManager) { fragment -> fragment.setHasOptionsMenu(false) }
    }

    override fun onDestroyView() {
        // Stops dialog and overlay updates before the view they touch goes away.
        pharmacyDisposable.dispose()
        super.onDestroyView()
        clearViewCache()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        preorderMenu.onPrepareMenu(menu)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        preorderMenu.inflate(menu, inflater)
    }

    /** The panes' own menus are off (see onResume), so the item that preorderMenu shows goes to the pane that handles it. */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        childFragmentManager.fragments.any { it.onOptionsItemSelected(item) } || super.onOptionsItemSelected(item)

    override fun findCachedView(id: Int): View? {
        val cache = viewCache
            ?: HashMap<Int, View>().also { viewCache = it }

        // A hit returns at once; otherwise the view is searched and cached only if found, so a
        // missing id is looked up again next time.
        cache[id]?.let { return it }

        // Returns null when there is no view yet or the id is not in it.
        return view?.findViewById<View>(id)?.also { cache[id] = it }
    }

    override fun clearViewCache() {
        viewCache?.clear()
    }
}
