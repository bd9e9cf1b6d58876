/*
 * Builds a plain-text share intent that lists the favourite items. It loads the favourites, keeps
 * those passing DrugItemFilter, formats each one and appends its for-whom note. The entries are
 * then joined with blank lines, and a placeholder string is used when the result is empty.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.share

import android.content.Context
import android.content.Intent

import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.persistence.FreetextParser
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.items.LoadFavouriteItemsUseCase

import io.reactivex.Single

import mobile.wub.de.SertuernerApothekeEverswinkel.R

class DrugTextShareController(private val context: Context,
                              private val loadFavouriteItemsUseCase: LoadFavouriteItemsUseCase) {


    /**
     * The arguments are name, package size, package unit and PZN, so a drug becomes for example
     * "Name\n20 St | PZN 1234".
     */
    private val textFormat = "%1\$s\n%2\$s %3\$s | PZN %4\$s"

    private val noDrugText: String by lazy {
        context.getString(R.string.no_favorite_drugs)
    }

    private class TextJoiner : Function2<String, String, String> {
        override operator fun invoke(accumulator: String, value: String): String =
                when {
                    // Empty strings are skipped so that no stray separators appear. Because the
                    // reduce starts from "", the first entry becomes the accumulator as is; for
                    // example "A", "" and "B" join to "A\n\nB".
                    accumulator.isEmpty() -> value
                    value.isEmpty() -> accumulator
                    else -> accumulator + "\n\n" + value
                }

    }


    private fun appendFreetextTo(item: Item, text: String): String {
        return FreetextParser.convert(item.freetext)
                .forWhom
                .takeIf { !it.isNullOrBlank() }
                ?.let { "$text\n$it" } ?: text
    }

    /**
     * DRUG items assume getDrug() is non-null, and photo and freetext items assume the parsed name
     * is non-null. Any other type gives empty text before the for-whom note.
     */
    private fun formatItemText(item: Item): String = when (item.itemType) {
        Item.ItemType.DRUG -> String.format(textFormat, item.getDrug()!!.name, item.getDrug()!!.packageSize,
                item.getDrug()!!.packageUnit, item.getDrug()!!.pzn)
        Item.ItemType.PHOTO, Item.ItemType.FREETEXT -> FreetextParser.convert(item.freetext).name!!
        else -> ""
    }

    private fun buildDrugNames(): Single<String> =
            loadFavouriteItemsUseCase.execute()
                    .flattenAsObservable(DrugItemFilter.instance)
                    .map {
                        appendFreetextTo(it.item, formatItemText(it.item))
                    }
                    .reduce("", TextJoiner()::invoke)
                    .map {
                        // The result is empty when no item passed the filter or when every entry
                        // was empty.
                        if (it.isEmpty()) noDrugText else it
                    }


    private fun createTextIntent(text: String): Intent = Intent()
            .setAction(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)


    fun createShareIntent(): Single<Intent> = buildDrugNames().map { createTextIntent(it) }


}
