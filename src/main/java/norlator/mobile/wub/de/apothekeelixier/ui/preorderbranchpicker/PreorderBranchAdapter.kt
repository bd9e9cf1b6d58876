/*
 * Builds the list adapter for preorder branches. It registers one binding, which renders
 * `PreorderBranch` items with `li_preorder_branch` through `PreorderBranchViewHolder`.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.preorderbranchpicker

import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PreorderBranches
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.TypedViewHolderAdapter
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * `branchSelected` is handed unchanged to the view holder, so the caller decides what a tap on a
 * branch does.
 */
fun createBranchAdapter(
    branchSelected: (PreorderBranches.PreorderBranch) -> Unit
): TypedViewHolderAdapter<PreorderBranches.PreorderBranch> {
    return TypedViewHolderAdapter.Builder<PreorderBranches.PreorderBranch>().apply {
        addBinding(
            PreorderBranchViewHolder(
                R.layout.li_preorder_branch,
                PreorderBranches.PreorderBranch::class.java,
                branchSelected
            )
        )
    }.build()
}
