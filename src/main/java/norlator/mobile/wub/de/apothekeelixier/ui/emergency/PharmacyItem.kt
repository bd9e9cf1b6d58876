/*
 * Builds the rows of the emergency pharmacy list from EmergencyPharmacy values, using the
 * formatter and view model factory of the list fragment. Each bind fills the five texts and sets a
 * click that hands the pharmacy to the activity-scoped EmergencyPharmacyViewModel. The view model
 * then decides between a details screen on phones and a map selection on tablets.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.emergency

import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.lifecycle.ViewModelProviders
import java.text.SimpleDateFormat
import java.util.Locale
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.emergency.EmergencyPharmacy
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ItemViewHolder
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ViewHolderFactory
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/** The rows of the emergency pharmacy list: name, address, phone, distance and duty time; a tap picks the pharmacy. */
internal class PharmacyItem(
    @LayoutRes private val layoutId: Int,
    type: Class<EmergencyPharmacy>,
    private val fragment: EmergencyPharmacyListFragment
) : ViewHolderFactory<EmergencyPharmacy>(layoutId, type) {

    /**
     * The anonymous holders keep no state of their own; everything comes from the bound item, so
     * recycled rows carry nothing over.
     */
    override fun createViewHolder(parent: ViewGroup): ItemViewHolder<EmergencyPharmacy> =
        object : ItemViewHolder<EmergencyPharmacy>(layoutId, parent) {
            override fun bind(dataItem: EmergencyPharmacy) {
                itemView.findViewById<TextView>(R.id.uiEmergencyPharmacyName).text = dataItem.name
                itemView.findViewById<TextView>(R.id.uiEmergencyPharmacyAddress).text = fragment.formatter.format(dataItem)
                itemView.findViewById<TextView>(R.id.uiEmergencyPharmacyPhone).text = dataItem.contact.phone
                itemView.findViewById<TextView>(R.id.uiEmergencyPharmacyDistance).text =
                    dataItem.distanceKm?.let { String.format(Locale.GERMAN, "%.1f km", it) }.orEmpty()
                itemView.findViewById<TextView>(R.id.uiEmergencyPharmacyDuty).text = dutyText(dataItem)
                itemView.setOnClickListener {
                    // The view model is taken from the activity, so the tap reaches the same
                    // instance that the list and map observe.
                    ViewModelProviders.of(fragment.requireActivity(), fragment.viewModelFactory)
                        .get(EmergencyPharmacyViewModel::class.java)
                        .onPharmacyClicked(dataItem)
                }
            }

            private fun dutyText(pharmacy: EmergencyPharmacy): String {
                // Both ends are needed; if either is missing, the duty text is empty.
                val from = pharmacy.dutyFrom ?: return ""
                val until = pharmacy.dutyUntil ?: return ""
                val read = SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.GERMAN)
                val show = SimpleDateFormat("dd.MM. HH:mm", Locale.GERMAN)
                // Each time is read as yyyy-MM-dd'T'HH:mm and shown as dd.MM. HH:mm, so a shift
                // from 20:00 to 08:00 the next day fills both placeholders of emergency_duty_hours
                // with day, month and time.
                return itemView.context.getString(R.string.emergency_duty_hours, show.format(read.parse(from)!!), show.format(read.parse(until)!!))
            }
        }
}
