/*
 * Predicate that is true only for a MyDrugs details view whose item is favorite.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.details

import androidx.arch.core.util.Function

object FavoriteFilter : Function<ItemDetailsView, Boolean> {

    override fun apply(input: ItemDetailsView): Boolean {
        return (input as? ItemDetailsView.MyDrugs)?.item?.favorite ?: false
    }
}
