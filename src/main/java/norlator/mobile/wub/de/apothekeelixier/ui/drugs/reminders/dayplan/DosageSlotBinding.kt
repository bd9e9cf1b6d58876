package norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.dayplan

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.AbstractItemBinding
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ItemViewHolder
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * A dose in the day plan: its text over the slot, and a marker at "now" when the current half hour lies in it.
 */
class DosageSlotBinding(private val layoutId: Int, cls: Class<DosageSlot>) : AbstractItemBinding<DosageSlot>(cls) {

    override fun createViewHolder(parent: ViewGroup): ItemViewHolder<DosageSlot> =
        object : ItemViewHolder<DosageSlot>(layoutId, parent) {
            override fun bind(dataItem: DosageSlot) {
                itemView.findViewById<TextView>(R.id.uiDayPlanDosage).text = dataItem.dosage
                val marker = itemView.findViewById<View>(R.id.uiDayPlanNowMarker)
                val pausedAt = dataItem.pausedAt
                marker.visibility = if (pausedAt == null) View.GONE else View.VISIBLE
                if (pausedAt != null) {
                    // The marker stands at the start of the half hour of "now" inside the slot.
                    itemView.post {
                        (marker.layoutParams as FrameLayout.LayoutParams).marginStart =
                            itemView.width * pausedAt / dataItem.durationIn30Minutes
                        marker.requestLayout()
                    }
                }
            }
        }
}
