package norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.models

import androidx.annotation.DrawableRes
import androidx.annotation.Nullable
import androidx.annotation.StringRes

import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * Subtitle and icon use -1 for "none". A titleResId of 0 means no title string; DrugNameHeaderItem
 * shows the text instead. Only DrugNameHeaderItem sets isSectionHeader to true. Every subclass
 * passes isVisibleInList as true.
 */
sealed class InteractionHeaderItem(
    @StringRes val titleResId: Int = 0,
    @StringRes val subtitleResId: Int = -1,
    @Nullable val text: String? = null,
    val isSectionHeader: Boolean = true,
    val isVisibleInList: Boolean = true,
    @DrawableRes val iconRes: Int = -1
) : InteractionDetailsItem {

    /**
     * Nav item for the list to navigate to the medicine section
     */
    class MedicinesNavItem : InteractionHeaderItem(
        R.string.interaction_details_nav_medicines, -1, null, false,
        true, R.drawable.ic_add_drugs
    )

    /**
     * Nav item for the list to display the subtitle text for the first entry.
     * Next to the nav item displays the text of the static header "Results found"
     * and indicates by the description, that the checking process for interaction
     * checking is still in progress
     */
    class ResultsFoundNavItem : InteractionHeaderItem(
        R.string.interaction_details_nav_results_found, R.string.interaction_check_in_progress,
        null, false, true, -1
    )

    /**
     * Static header with no icon
     *
     * @param titleResId the string id to the title of the header.
     * The subtitle will be hidden by this.
     */
    class StringHeaderItem(@StringRes titleResId: Int) : InteractionHeaderItem(
        titleResId, -1, null, false,
        true, -1
    )

    /**
     * Header for the tablet version of the list
     */
    class DrugNameHeaderItem(name: String?) : InteractionHeaderItem(
        0, -1, name, true,
        true, R.drawable.ic_edit_pencil
    )
}
