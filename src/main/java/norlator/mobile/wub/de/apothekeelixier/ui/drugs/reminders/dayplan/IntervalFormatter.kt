package norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.dayplan

import android.view.ViewGroup
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.AbstractItemBinding
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ItemViewHolder

/** Registered ahead of the day plan's reminder rows; no item is of its class, so it takes no row and each reminder falls through to the row binding. */
object IntervalFormatter : AbstractItemBinding<Nothing>(Nothing::class.java) {

    override fun createViewHolder(parent: ViewGroup): ItemViewHolder<*> =
        throw IllegalStateException("IntervalFormatter binds no rows")
}
