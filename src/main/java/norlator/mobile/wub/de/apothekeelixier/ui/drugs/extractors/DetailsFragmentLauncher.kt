package norlator.mobile.wub.de.apothekeelixier.ui.drugs.extractors

import androidx.annotation.IdRes
import androidx.fragment.app.FragmentManager
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.details.DrugDetailsFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.details.ItemDetailsView
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.details.NoteDetailsFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.details.PhotoDetailsFragment
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentAnimations
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentReplacer

/**
 * Puts the details screen that fits the item into [containerId]: photos get the photo screen, notes
 * (and any item whose note is to be edited) the note screen, drugs the drug screen.
 */
class DetailsFragmentLauncher(
    private val fragmentManager: FragmentManager,
    @IdRes private val containerId: Int,
    private val animations: FragmentAnimations
) {

    fun showDetails(view: ItemDetailsView, forceShowNote: Boolean, allowFreetextEdit: Boolean) {
        val fragment = when {
            forceShowNote -> NoteDetailsFragment.newInstance(view)
            view.item.itemType == Item.ItemType.PHOTO -> PhotoDetailsFragment.create(view)
            view.item.itemType == Item.ItemType.DRUG -> DrugDetailsFragment.newInstance(view, allowFreetextEdit)
            else -> NoteDetailsFragment.newInstance(view)
        }
        FragmentReplacer(fragmentManager, fragment, containerId, false).show(animations)
    }

    /** Nothing selected: the container is emptied. */
    fun showEmpty() {
        fragmentManager.findFragmentById(containerId)?.let { fragmentManager.beginTransaction().remove(it).commit() }
    }
}
