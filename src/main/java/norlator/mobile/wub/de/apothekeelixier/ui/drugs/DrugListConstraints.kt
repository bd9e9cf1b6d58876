/*
 * Builds the constraint set for the drug list screen: it starts from the empty-list or full-list
 * layout, then shows or hides the toolbar, action button, white padding and "select from" header
 * according to the given variant. The white padding appears only when the list is non-empty and
 * the button is shown.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs

import android.content.Context
import android.view.View

import androidx.constraintlayout.widget.ConstraintSet

import mobile.wub.de.SertuernerApothekeEverswinkel.R

class DrugListConstraints(context: Context, empty: Boolean, constraintsVariants: ConstraintsVariants): ConstraintSet() {

    init {
        clone(context, (if (empty) R.layout.fragment_drug_list_empty else R.layout.fragment_drug_list))
        setViewVisible(R.id.toolbar, constraintsVariants.showToolbar())
        setViewVisible(R.id.button_background, constraintsVariants.showButton()  )
        setViewVisible(R.id.button, constraintsVariants.showButton()  )
        setViewVisible(R.id.button_white_padding, !empty && constraintsVariants.showButton())
        setViewVisible(R.id.header_select_from, constraintsVariants.showSelectFromHeader())
    }

    /**
     * Hidden views use GONE, so they leave no space and constraints attached to them collapse.
     */
    private fun setViewVisible(id : Int, visible : Boolean) = setVisibility(id, if (visible) View.VISIBLE else View.GONE)
}
