/*
 * Indents the sub-entries of an expandable drawer group: after the library binds the row, the
 * row's start padding is set to the drawer_sub_item_indent dimension.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer

import androidx.core.view.ViewCompat
import com.mikepenz.materialdrawer.model.AbstractBadgeableDrawerItem
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/** A sub-entry of an expandable drawer group, indented under its group's title. */
class PaddedSecondaryItem : SecondaryDrawerItem() {

    override fun bindView(viewHolder: AbstractBadgeableDrawerItem.ViewHolder, payloads: MutableList<Any?>) {
        super.bindView(viewHolder, payloads)
        val view = viewHolder.itemView
        val indent = view.resources.getDimensionPixelSize(R.dimen.drawer_sub_item_indent)
        // Only the start padding changes; top, end and bottom keep what super.bindView left. Doing
        // this after the super call keeps the indent on the row.
        ViewCompat.setPaddingRelative(view, indent, view.paddingTop, ViewCompat.getPaddingEnd(view), view.paddingBottom)
    }
}
