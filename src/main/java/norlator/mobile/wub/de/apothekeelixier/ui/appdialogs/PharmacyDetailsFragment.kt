/*
 * Shows one pharmacy's details in a dialog: name, address, website, email, phone, directions, a
 * map with a marker, and a button to choose that pharmacy. onViewCreated gets the view model from
 * the injected factory, attaches every observer through viewModelBinder, and only then calls init
 * with the fragment arguments, so no emission arrives before its observer exists. The observers
 * fill views, set click listeners, switch between the available and unavailable panels, and pass
 * navigation to screenNavigation. The map comes asynchronously from getMapAsync into a
 * BehaviorSubject that replays the latest map to each subscription, and onDestroyView disposes the
 * map and select subscriptions.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.appdialogs

import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import android.annotation.SuppressLint
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.transition.TransitionManager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import norlator.mobile.wub.de.apothekeelixier.commons.withArguments
import norlator.mobile.wub.de.apothekeelixier.domain.selection.SelectState
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacySearch
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseDialogFragment
import norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy.ChangePharmacyScreenNavigation
import norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy.MarkerOptionsGenerator
import norlator.mobile.wub.de.apothekeelixier.ui.commons.ViewUtils
import norlator.mobile.wub.de.apothekeelixier.ui.x.UpgradeRequiredScreen
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.CustomToast
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.subjects.BehaviorSubject
import javax.inject.Inject
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class PharmacyDetailsFragment : BaseDialogFragment(R.layout.fragment_change_pharmacy_details) {

    companion object {

        /**
         * Stores the PharmacySearch under "PHARMACY_SEARCH_ARG"; onViewCreated later hands the
         * whole arguments bundle to viewModel.init.
         */
        fun newInstance(pharmacySearch: PharmacySearch) = PharmacyDetailsFragment().apply {
            withArguments("PHARMACY_SEARCH_ARG" to pharmacySearch)
        }
    }

    @Inject
    lateinit var markerOptionsGenerator: MarkerOptionsGenerator
    @Inject
    lateinit var screenNavigation: ChangePharmacyScreenNavigation
    @Inject
    lateinit var deviceType: DeviceType

    @Inject
    lateinit var upgradeRequiredScreen: UpgradeRequiredScreen
    /**
     * Starts as an already disposed Disposable, so the dispose call before the first reassignment
     * has no effect.
     */
    private var upgradeDisposable: Disposable = Disposables.disposed()

    @Inject
    lateinit var changePharmacyIndividualAppScreen: IndividualAppDialog

    private lateinit var viewModel: PharmacyDetailsViewModel

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    /**
     * Keeps the last map delivered, so a later subscriber still gets it at once, whether the map
     * was ready before or after the subscription.
     */
    private val mapSubject: BehaviorSubject<GoogleMap> = BehaviorSubject.create()
    /**
     * Starts empty, so disposing it before the first assignment has no effect.
     */
    private var selectDisposable: Disposable = Disposables.empty()
    private var mapDisposable: Disposable = Disposables.empty()

    /**
     * Uses Fragment.isVisible, which is true only while the fragment is added, not hidden, and its
     * view is attached and visible.
     */
    fun isDetailsShown(): Boolean = isVisible

    /**
     * Uses viewLifecycleOwner and requireView, so it must run after the view exists; onViewCreated
     * calls it before init.
     */
    private val viewModelBinder: (PharmacyDetailsViewModel) -> Unit = { viewModel ->

        with(viewModel) {

            pharmacy.observe(viewLifecycleOwner) { pharmacy ->
                fillPharmacyDetails(pharmacy)
            }

            // The pair's first value is the phone text and its second is the intent started on
            // click. A blank text hides the second phone view on every device.
            phone.observe(viewLifecycleOwner) { pair ->
                val pharmacyPhone2TextView: TextView = requireView().findViewById(R.id.uiPharmacyPhone2)
                pharmacyPhone2TextView.setVisible(pair.first.isNotBlank())
                pharmacyPhone2TextView.text = pair.first
                // The button's visibility and both click listeners are set only on phones; on
                // other devices the button keeps its state from the layout.
                if (deviceType.isPhone()) {
                    listOf(
                        requireView().findViewById<TextView>(R.id.uiPharmacyPhoneButton),
                        requireView().findViewById<TextView>(R.id.uiPharmacyPhone2),
                    ).forEach {
                        it.setOnClickListener { startActivity(pair.second) }
                    }
                    requireView().findViewById<AppCompatTextView>(R.id.uiPharmacyPhoneButton).also {
                        it.setVisible(pair.first.isNotBlank())
                    }
                }
            }

            // Every emitted intent shows the directions button and replaces its listener with one
            // that starts that intent.
            directions.observe(viewLifecycleOwner) { intent ->
                requireView().findViewById<AppCompatTextView>(R.id.uiPharmacyDirectionsButton).also { btn ->
                    btn.setVisible(true)
                    btn.setOnClickListener { startActivity(intent) }
                }
            }

            // Each emission replaces the select button's click listener, so only the latest
            // state's pharmacyId is selected.
            selectState.observe(viewLifecycleOwner) { selectState ->

                when (selectState) {

                    is SelectState.Selectable -> {

                        showAvailableSubscription()
                        requireView().findViewById<AppCompatTextView>(R.id.uiPharmacySelectAsNew)
                            .setOnClickListener {
                                viewModel.select(selectState.pharmacyId)
                            }

                    }

                    is SelectState.RequiresAppDialog -> {

                        showAvailableSubscription()
                        requireView().findViewById<AppCompatTextView>(R.id.uiPharmacySelectAsNew)
                            .setOnClickListener {
                                // Disposes any earlier dialog subscription so repeated taps leave
                                // just one dialog subscription active; selection happens only
                                // through the dialog callback.
                                selectDisposable.dispose()
                                selectDisposable = changePharmacyIndividualAppScreen
                                    .showIndividualAppDialog(selectState.title) {
                                        viewModel.select(selectState.pharmacyId)
                                    }
                            }

                    }

                    is SelectState.Unavailable -> showNotAvailableSubscription()
                }

            }

            cooperationError.observe(
                viewLifecycleOwner
            ) { _ ->
                CustomToast.makeToast(requireContext(), "Could not request cooperation").show()
            }

            selectError.observe(viewLifecycleOwner) { selectError ->
                CustomToast.makeToast(requireContext(), selectError.message.orEmpty()).show()
            }

            // GO_BACK closes the details; any other navigation value restarts the app.
            navigation.observe(viewLifecycleOwner) { navigation ->
                when (navigation) {
                    PharmacyDetailsViewModel.Navigation.GO_BACK -> screenNavigation.hidePharmacyDetails()
                    else -> screenNavigation.restartApp()
                }
            }

            upgradeRequired.observe(viewLifecycleOwner) {
                showUpgradeRequiredScreen()
            }

        }

    }

    private fun showAvailableSubscription() {
        requireView().findViewById<View>(R.id.uiPharmacyChangeSubscriptionNotAvailable).setVisible(false)
        requireView().findViewById<View>(R.id.uiPharmacyChangeSubscriptionAvailable).setVisible(true)
    }


    @SuppressLint("SetTextI18n")
    private fun fillPharmacyDetails(pharmacy: PharmacySearch) {

        requireView().findViewById<TextView>(R.id.uiPharmacyName).text = pharmacy.name

        requireView().findViewById<TextView>(R.id.uiPharmacyAddress).also {
            // Joins street, postal code and city, each separated by a single space.
            it.text = "${pharmacy.location.address.street} ${pharmacy.location.address.postalCode} ${pharmacy.location.address.city}"
            it.setVisible(it.text.isNotEmpty())
        }

        // When homepage is null, the website view is not touched and keeps its previous text,
        // visibility and listener.
        pharmacy.homepage?.also { homepage ->
            val websiteTextView: TextView = requireView().findViewById(R.id.uiPharmacyWebsite)
            websiteTextView.text = homepage
            websiteTextView.setVisible(websiteTextView.text.isNotEmpty())
            websiteTextView.setOnClickListener(WebsiteClickListener(homepage))
        }

        // An empty email hides both email views; their click listeners are still set.
        val email = pharmacy.contact.email
        listOf(
            requireView().findViewById<TextView>(R.id.uiPharmacyEmail2),
            requireView().findViewById<AppCompatTextView>(R.id.uiPharmacyEmailButton),
        ).forEach { view ->
            view.setVisible(email.isNotEmpty())
            view.setOnClickListener(EmailClickListener(email))
        }
        requireView().findViewById<TextView>(R.id.uiPharmacyEmail2).text = email

        showPharmacyOnMap(pharmacy)

    }

    /**
     * Each call asks the map fragment again, and every map it delivers goes into mapSubject. The
     * previous subscription is disposed first, so only the current pharmacy is drawn on each
     * emission.
     */
    private fun showPharmacyOnMap(pharmacy: PharmacySearch) {
        (childFragmentManager.findFragmentById(R.id.uiChangePharmacyDetailsMap) as SupportMapFragment).getMapAsync(
            mapSubject::onNext
        )

        mapDisposable.dispose()
        mapDisposable = mapSubject.subscribe({ map ->
            with(map) {

                // Removes markers from any earlier drawing before the new marker is added.
                clear()

                // Masks uiMode down to its night bits; the night style is loaded only when night
                // mode is on.
                val nightMode = context!!.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                if (nightMode == Configuration.UI_MODE_NIGHT_YES) {
                    setMapStyle(MapStyleOptions.loadRawResourceStyle(context!!, R.raw.map_night_mode_style))
                }

                // Centers the camera on the pharmacy's latitude and longitude at zoom level 15.4.
                moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(pharmacy.latitude, pharmacy.longitude),
                        15.4f
                    )
                )

                addMarker(markerOptionsGenerator.generate(pharmacy))

            }
        }, Throwable::printStackTrace)
    }

    private fun showNotAvailableSubscription() {

        // Animates the visibility change of the two panels inside cardContainer.
        TransitionManager.beginDelayedTransition(
            requireView().findViewById<LinearLayoutCompat>(R.id.cardContainer)
        )

        requireView().findViewById<View>(R.id.uiPharmacyChangeSubscriptionNotAvailable).setVisible(true)
        requireView().findViewById<View>(R.id.uiPharmacyChangeSubscriptionAvailable).setVisible(false)

    }

    private fun showUpgradeRequiredScreen() {
        upgradeDisposable.dispose()
        // invoke returns a Disposable; the previous one is disposed first, so at most one
        // upgrade-screen subscription is held.
        upgradeDisposable = upgradeRequiredScreen.invoke()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)

        // Styles the select button before any select state sets its click listener.
        themer.applyLightButtonStyle(requireView().findViewById(R.id.uiPharmacySelectAsNew))

        viewModel = ViewModelProviders.of(this, viewModelFactory)[PharmacyDetailsViewModel::class.java]
        viewModelBinder(viewModel)

        // Falls back to Bundle.EMPTY when the fragment has no arguments, so init never gets null.
        viewModel.init(arguments ?: Bundle.EMPTY)

        // The close icon hides the details through the same navigation call that GO_BACK uses.
        requireView().findViewById<ImageView>(R.id.uiChangePharmacyDetailsClose).setOnClickListener {
            screenNavigation.hidePharmacyDetails()
        }

    }

    override fun onDestroyView() {
        // Disposes the fragment's subscriptions before the view is torn down, so map drawing and
        // dialog callbacks stop along with the view.
        mapDisposable.dispose()
        selectDisposable.dispose()
        super.onDestroyView()
    }

}
