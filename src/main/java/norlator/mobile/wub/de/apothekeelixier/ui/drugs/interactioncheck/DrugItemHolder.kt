/*
 * Binds one drug row of the interaction check, whose root view is a SwipeRevealLayout. In edit
 * mode the row is closed and its swipe locked, so only the deletion checkbox applies. Otherwise
 * the delete area behind the swipe calls back into the binder. Swipe state is kept per drug name
 * by the binder's shared view binder helper.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck

import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.TextView
import com.chauthai.swipereveallayout.SwipeRevealLayout
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.models.InteractionDrugModel
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ItemViewHolder

class DrugItemHolder(
    private val binder: DrugItemBinder,
    parent: ViewGroup,
    res: Int,
    view: ViewGroup
) : ItemViewHolder<Any>(res, view) {

    override fun bind(dataItem: Any) {
        // The cast throws for any other type, so this holder must only be registered for
        // InteractionDrugModel, as the fragment's adapter does.
        val model = dataItem as InteractionDrugModel
        val itemView = this@DrugItemHolder.itemView as SwipeRevealLayout
        // The swipe lock and the open state are keyed by drug name, so two rows with the same name
        // share them.
        if (model.isInEditModeFlag) {
            itemView.close(true)
            binder.viewBinder.lockSwipe(model.drugName)
        } else {
            binder.viewBinder.unlockSwipe(model.drugName)
        }

        binder.viewBinder.bind(itemView, model.drugName)

        itemView.findViewById<TextView>(R.id.interaction_drug_name).text = model.drugName

        val substance = itemView.findViewById<TextView>(R.id.interaction_substance_name)
        // Throws if the model's item carries no drug.
        val formatted = binder.fragment.subtitleExtractor.formatDrugSubtitle(model.item.drug!!)
        substance.text = formatted

        val notPreorderable = itemView.findViewById<TextView>(R.id.blocked_from_preorder_warning)
        notPreorderable.setVisible(model.isBlockedFromOrder)
        val deleteLayout = itemView.findViewById<FrameLayout>(R.id.delete_layout)
        deleteLayout.setOnClickListener {
            binder.onDeleteClicked(model)
        }
        val editBox = itemView.findViewById<CheckBox>(R.id.delete_edit_mode)
        // The listener is removed before the check state is restored, so a recycled view's old
        // listener cannot write this value into another model.
        editBox.setOnCheckedChangeListener(null)
        editBox.isChecked = model.isMarkedForDeletion

        itemView.findViewById<CheckBox>(R.id.delete_edit_mode).setVisible(model.isInEditModeFlag)
        // The listener is attached only after the state is restored, so only user taps change
        // isMarkedForDeletion.
        itemView.findViewById<CheckBox>(R.id.delete_edit_mode).setOnCheckedChangeListener { _, value ->
            model.isMarkedForDeletion = value
        }
    }
}
