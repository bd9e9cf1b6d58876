/*
 * Configures the drug search for each place it is opened from, as a sealed set of parcelable
 * singleton presets. The presets set which search methods are offered (photo, free text, list) and
 * how the list returns picks. Each object passes only the constructor arguments that differ from
 * the defaults, so every other setting keeps its default value.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.search

import android.os.Parcelable

import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.FreeTextOption
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.search.DrugSearchViewModel.SearchMethod

import kotlinx.android.parcel.Parcelize

import mobile.wub.de.SertuernerApothekeEverswinkel.R

sealed class SearchScreen(
    val photoOptionEnabled: Boolean = true,
    val freeTextOption: FreeTextOption = FreeTextOption.AllFields,
    val fromListOptionEnabled: Boolean = true,
    val customOptionTitles: Map<SearchMethod, Int> = emptyMap(),
    val listMultiSelect: Boolean = false,
    val listReturnItemsImmediately: Boolean = false,
    val listBottomButtonVisible: Boolean = true,
    val listBottomButtonText: Int = R.string.select_item_label,
    val allowRating: Boolean = false,
    val canSelectOutOfDistributionDrugs: Boolean = true
) : Parcelable {

    @Parcelize
    object Default : SearchScreen()

    /**
     * Preorder limits free text to titles, allows picking several items and excludes
     * out-of-distribution drugs, while photo and list stay enabled.
     */
    @Parcelize
    object Preorder : SearchScreen(
        freeTextOption = FreeTextOption.TitleOnly,
        listMultiSelect = true,
        canSelectOutOfDistributionDrugs = false
    )

    @Parcelize
    object Interaction : SearchScreen(
        photoOptionEnabled = false,
        freeTextOption = FreeTextOption.Disabled,
        listMultiSelect = true
    )

    /**
     * Leaflet offers neither photo nor free text search. A list pick returns at once with no
     * bottom button, and rating is allowed.
     */
    @Parcelize
    object Leaflet : SearchScreen(
        photoOptionEnabled = false,
        freeTextOption = FreeTextOption.Disabled,
        listReturnItemsImmediately = true,
        listBottomButtonVisible = false,
        allowRating = true
    )

    /**
     * The freeTextOption argument repeats the default, so in effect only the list option is turned
     * off and rating turned on.
     */
    @Parcelize
    object MyDrugs : SearchScreen(
        freeTextOption = FreeTextOption.AllFields,
        fromListOptionEnabled = false,
        allowRating = true
    )

    @Parcelize
    object Reminders : SearchScreen(
        listReturnItemsImmediately = true,
        listBottomButtonVisible = false
    )
}
