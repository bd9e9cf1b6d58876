/*
 * Writes a new photo and free text onto an item, persists the item through the drug manager, and
 * completes once that update finishes.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.items

import norlator.mobile.wub.de.apothekeelixier.modules.drug.business.DrugManager
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Photo
import io.reactivex.Completable

class ItemNoteUpdater(private val drugManager: DrugManager) {

    fun update(item: Item, newPhoto: Photo, newFreeText: String) : Completable {
        // The caller's item is changed immediately, at call time, before the returned Completable
        // is subscribed or the update can fail.
        item.apply {
            photo = newPhoto
            freetext = newFreeText
        }

        // ignoreElement discards the updated value and keeps only success or error.
        return drugManager.updateItem(item).ignoreElement()
    }
}
