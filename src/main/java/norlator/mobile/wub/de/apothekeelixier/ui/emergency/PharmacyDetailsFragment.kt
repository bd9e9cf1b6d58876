/*
 * Fills the emergency pharmacy details layout from the pharmacy passed to newInstance, and wires
 * the call and directions buttons to outside apps. Both buttons build an implicit intent and go
 * through startIfPossible, so on a device with no dialer or map app a tap does nothing instead of
 * throwing. The address text and the directions fallback both use PharmacyFormatter, so they read
 * the same.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.emergency

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import norlator.mobile.wub.de.apothekeelixier.commons.argument
import norlator.mobile.wub.de.apothekeelixier.commons.withArguments
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.emergency.EmergencyPharmacy
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment
import norlator.mobile.wub.de.apothekeelixier.ui.formatting.PharmacyFormatter
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/** The details panel of an emergency pharmacy over the map: name, address, phone, call and directions. */
class PharmacyDetailsFragment : BaseFragment(R.layout.fragment_emergency_pharmacy_details) {

    /**
     * Read from the fragment arguments that newInstance writes under the same key.
     */
    private val pharmacy: EmergencyPharmacy by argument(PHARMACY_KEY)

    private val formatter = PharmacyFormatter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.uiEmergencyDetailsName).text = pharmacy.name
        view.findViewById<TextView>(R.id.uiEmergencyDetailsAddress).text = formatter.format(pharmacy)
        view.findViewById<TextView>(R.id.uiEmergencyDetailsPhone).text = pharmacy.contact.phone
        view.findViewById<View>(R.id.uiEmergencyDetailsCall).setOnClickListener {
            // ACTION_DIAL only opens the dialer with the number filled in; the user still places
            // the call, so no call permission is needed.
            startIfPossible(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + pharmacy.contact.phone)))
        }
        view.findViewById<View>(R.id.uiEmergencyDetailsDirections).setOnClickListener {
            startIfPossible(Intent(Intent.ACTION_VIEW, directionsUri()))
        }
    }

    /** The position when known, else the address, as a geo query for a map app. */
    private fun directionsUri(): Uri {
        val geo = pharmacy.location.geoLocation
        // With a position the query is "lat,lon(name)", e.g. "1.5,2.5(Name)", which shows a
        // labelled pin; without one, the map app searches the address text. The 0,0 is ignored
        // when a q query is present.
        val query = if (geo != null) "${geo.latitude},${geo.longitude}(${pharmacy.name})" else formatter.format(pharmacy).toString()
        return Uri.parse("geo:0,0?q=" + Uri.encode(query))
    }

    private fun startIfPossible(intent: Intent) {
        // resolveActivity returns null when no installed app handles the intent; startActivity
        // would then throw ActivityNotFoundException.
        if (intent.resolveActivity(requireContext().packageManager) != null) {
            startActivity(intent)
        }
    }

    companion object {
        private const val PHARMACY_KEY = "EMERGENCY_PHARMACY"

        /**
         * The pharmacy is stored in the arguments, so it survives recreation of the fragment.
         */
        fun newInstance(pharmacy: EmergencyPharmacy): Fragment =
            PharmacyDetailsFragment().withArguments(PHARMACY_KEY to pharmacy)
    }
}
