/*
 * Resolves an item's display title by type. Drugs use their name. Photos and free-text items
 * prefer a title parsed from the item and fall back to localized defaults. Photos choose their
 * default by photo type.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.extractors

import android.content.Context

import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Photo
import norlator.mobile.wub.de.apothekeelixier.persistence.FreetextParser

import mobile.wub.de.SertuernerApothekeEverswinkel.R

class ItemTitleProvider(private val context: Context) {
    /**
     * Only a PACKAGE photo gets the package default. Any other type, including a null photo or
     * photo type, gets the prescription default.
     */
    private fun getDefaultPhotoTitle(item: Item): String
            = context.getString(
            if (item.photo?.photoType == Photo.PhotoType.PACKAGE)
                R.string.photo_package_default
            else
                R.string.photo_prescription_default)

    fun getItemTitle(item: Item): String {
            return when (item.itemType ?: return "") {
        Item.ItemType.DRUG -> item.drug?.name ?: ""
        Item.ItemType.PHOTO -> FreetextParser.of(item).title()
                ?: getDefaultPhotoTitle(item)
        // When the parser yields no title, a fixed localized free-text title is shown.
        Item.ItemType.FREETEXT -> FreetextParser.of(item).title()
                ?: context.getString(R.string.free_text_item_title)
        else -> ""
    }
    }
}
