/*
 * Shows a list of emergency pharmacies from a view model shared with the host activity. Once the
 * view exists, the fragment attaches the list to an adapter, gets the view model through the
 * injected factory and observes its state. Only a Loaded state changes the screen, switching an
 * animator between an empty page and the filled list.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.emergency

import android.os.Bundle
import android.view.View
import android.widget.ViewAnimator
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import norlator.mobile.wub.de.apothekeelixier.commons.FragmentUtils
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.emergency.EmergencyPharmacy
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment
import norlator.mobile.wub.de.apothekeelixier.ui.formatting.PharmacyFormatter
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.TypedViewHolderAdapter
import javax.inject.Inject
import mobile.wub.de.SertuernerApothekeEverswinkel.R

internal class EmergencyPharmacyListFragment : BaseFragment(R.layout.fragment_emergency_pharmacy_list) {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    @Inject
    lateinit var formatter: PharmacyFormatter

    /**
     * Built once per fragment instance, the adapter maps EmergencyPharmacy items to the
     * li_emergency_pharmacy row through PharmacyItem, which also receives this fragment.
     */
    private val adapter = TypedViewHolderAdapter.Builder<Any>().run {
        addBinding(PharmacyItem(R.layout.li_emergency_pharmacy, EmergencyPharmacy::class.java, this@EmergencyPharmacyListFragment))
        build()
    }

    private var viewModel: EmergencyPharmacyViewModel? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<RecyclerView>(R.id.uiEmergencyPharmacyList).layoutManager = LinearLayoutManager(activity)
        view.findViewById<RecyclerView>(R.id.uiEmergencyPharmacyList).adapter = adapter

        // Using the view's lifecycle removes the observer when the view is destroyed, not only
        // when the fragment is.
        val lifecycleOwner: LifecycleOwner = viewLifecycleOwner
        // Scoping to the activity lets fragments of that activity share one instance. With no
        // activity, viewModel stays null and nothing is observed.
        viewModel = activity?.let { ViewModelProviders.of(it, viewModelFactory).get(EmergencyPharmacyViewModel::class.java) }

        viewModel?.state()?.observe(lifecycleOwner, Observer { state ->
            (state as? EmergencyState.Loaded)?.let {
                // An empty list shows child 0 and leaves the adapter's earlier items in place.
                // Otherwise child 1 is shown and the adapter gets the new list. Non-Loaded states
                // keep the current display.
                when {
                    it.pharmacies.isEmpty() -> FragmentUtils.setDisplayedChild(view.findViewById<ViewAnimator>(R.id.uiEmergencyPharmacyAnimator), 0)
                    else -> {
                        FragmentUtils.setDisplayedChild(view.findViewById<ViewAnimator>(R.id.uiEmergencyPharmacyAnimator), 1)
                        adapter.setItems(it.pharmacies)
                    }
                }
            }
        })
    }
}
