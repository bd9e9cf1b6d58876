/*
 * Folds items one at a time into a list, so that items with the same drug PZN become one entry
 * whose free text holds both texts. It can be used as an RxJava reducer through BiFunction or as a
 * plain Kotlin function.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.ar.merge

import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.persistence.FreetextParser

import io.reactivex.functions.BiFunction

class ItemMerger : BiFunction<List<Item>, Item, List<Item>>, (List<Item>, Item) -> List<Item> {
    override fun apply(accumulator: List<Item>, item: Item): List<Item> {
        // Only the first match gets merged. Two items whose drug is null both give a null pzn,
        // compare equal, and so are merged too.
        val itemIndex = accumulator.indexOfFirst { x -> x.drug?.pzn == item.drug?.pzn }
        if (itemIndex >= 0) {
            return accumulator.mapIndexed { index, x ->
                if (index == itemIndex) {
                    mergeItems(x, item)
                } else {
                    x;
                }
            }
        } else {
            // For a new PZN, the item is added at the end of a new list. The accumulator passed in
            // is never modified on either path.
            return accumulator + item;
        }
    }

    override fun invoke(acc: List<Item>, item: Item): List<Item> = apply(acc, item)

    private fun mergeItems(existing: Item, item: Item): Item {
        // Joins the non-empty free texts of both items into the first one
        val text = listOf(FreetextParser.of(existing).freeText, FreetextParser.of(item).freeText)
                .filterNotNull()
                .filter { it.isNotEmpty() }
                .joinToString(separator = "\n")

        // All other fields come from the existing item. For example, texts "a" and "" give "a",
        // and "a" and "b" give "a\nb".
        return existing.copy(freetext = FreetextParser.of(existing).copy(freeText = text).serialize())
    }
}
