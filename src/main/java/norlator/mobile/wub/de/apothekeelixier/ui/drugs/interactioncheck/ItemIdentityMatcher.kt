package norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck

import androidx.recyclerview.widget.DiffUtil
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.models.ExistingCheckModel

/** Rows of the check history are the same row when they show the same stored check. */
class ItemIdentityMatcher : DiffUtil.ItemCallback<Any>() {

    override fun areItemsTheSame(oldItem: Any, newItem: Any): Boolean =
        oldItem is ExistingCheckModel && newItem is ExistingCheckModel && oldItem.entry.dbId == newItem.entry.dbId

    override fun areContentsTheSame(oldItem: Any, newItem: Any): Boolean = oldItem == newItem
}
