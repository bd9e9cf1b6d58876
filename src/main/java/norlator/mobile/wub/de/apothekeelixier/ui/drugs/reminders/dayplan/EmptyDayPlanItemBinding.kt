/*
 * Creates the view holders for the blank half-hour cells of the day plan from the given layout.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.dayplan

import android.view.ViewGroup
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.AbstractItemBinding
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ItemViewHolder

/**
 * A blank half-hour cell of the day plan.
 */
class EmptyDayPlanItemBinding(private val layoutId: Int, cls: Class<EmptyDayPlanItem>) :
    AbstractItemBinding<EmptyDayPlanItem>(cls) {

    override fun createViewHolder(parent: ViewGroup): ItemViewHolder<EmptyDayPlanItem> =
        object : ItemViewHolder<EmptyDayPlanItem>(layoutId, parent) {
            // The cell shows only its layout, and the single EmptyDayPlanItem object carries no
            // data, so binding has nothing to set.
            override fun bind(dataItem: EmptyDayPlanItem) = Unit
        }
}
