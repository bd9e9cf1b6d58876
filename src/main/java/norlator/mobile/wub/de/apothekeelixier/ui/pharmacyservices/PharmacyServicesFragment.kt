/*
 * Shows the pharmacy services screen. When the view is created it gets a ServicesViewModel, starts
 * loading contact info and puts a PharmacyServicesListFragment into the list container through the
 * child fragment manager. Each contactInfo update invalidates the options menu, so
 * onPrepareOptionsMenu re-reads the latest value and sets the contact items. Choosing call or
 * email hands the action to the view model.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.pharmacyservices

import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import norlator.mobile.wub.de.apothekeelixier.dagger.activity.ActivityComponent
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentReplacer
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import javax.inject.Inject

class PharmacyServicesFragment : BaseFragment(R.layout.fragment_services) {

    private var viewCache: HashMap<Int, View?>? = null

    lateinit var viewModel: ServicesViewModel
    @Inject lateinit var viewModelFactory: ActivityComponent


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without this flag the fragment's options menu callbacks are not invoked.
        setHasOptionsMenu(true)

        viewModel = ViewModelProviders.of(this, viewModelFactory).get(ServicesViewModel::class.java)
        // The observer is tied to viewLifecycleOwner, so it stops after onDestroyView;
        // invalidating the menu makes onPrepareOptionsMenu run again with the new value.
        viewModel.contactInfo.observe(viewLifecycleOwner, Observer {
            activity?.invalidateOptionsMenu()
        })
        viewModel.loadContactInfo()

        addListFragment()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.pharmacy_services, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        val data = viewModel.contactInfo.value

        // Before any contact info arrives, data is null and all three items stay hidden; for
        // example, canCall true and canEmail false shows only the call item.
        menu.findItem(R.id.pharmacyServicesContactGroup)?.isVisible = data?.canContact ?: false
        menu.findItem(R.id.call_pharmacy)?.isVisible = data?.canCall ?: false
        menu.findItem(R.id.email_pharmacy)?.isVisible = data?.canEmail ?: false

        // Tinting runs after visibility is set, on every menu preparation.
        themer.tintMenus(menu)

    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The view model's Boolean becomes the "handled" result; any other id goes to the
        // superclass.
        return when (item.itemId) {
            R.id.call_pharmacy -> viewModel.callPharmacy()
            R.id.email_pharmacy -> viewModel.emailPharmacy()
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun addListFragment() {
        val fragmentManager = childFragmentManager
        val fragment = PharmacyServicesListFragment.createInstance()
        // Since the list is not added to the back stack, pressing back does not remove it from the
        // container.
        FragmentReplacer(fragmentManager, fragment, R.id.list_fragment_container, addToBackStack = false).show()
    }


    override fun getAppNavigation(): AppNavigation {
        return AppNavigation.PHARMACY
    }


    override fun clearViewCache() {
        viewCache?.clear()
    }

    /**
     * Cached views belong to the destroyed hierarchy, so they are dropped here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    companion object {
        @JvmStatic
        fun createFragment(): Fragment = PharmacyServicesFragment()
    }
}
