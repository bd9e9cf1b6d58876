/*
 * Builds the flat list of rows for the interaction details screen from one InteractionEntry. map
 * fills a single mutable list in a fixed order: an optional tablet title, then either a
 * not-enough-drugs block or the results block, then the medicines nav header, and last one row per
 * drug. The private add helpers each append to that shared list, so the order in which they are
 * called sets the row order. The device type picks header variants, and app preferences supply the
 * explanation and no-results texts.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.mapper

import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import norlator.mobile.wub.de.apothekeelixier.modules.interaction.domain.InteractionEntry
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.models.InteractionDetailsItem
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.models.InteractionDrugModel
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.models.InteractionHeaderItem
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.models.InteractionListItem
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.models.MessageItem
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.models.TextItem
import norlator.mobile.wub.de.apothekeelixier.utils.AppPreferences

import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * Keeps no state apart from its two collaborators, so one instance can map any number of entries.
 */
class InteractionDetailsMapper(private val deviceType: DeviceType, private val appPreferences: AppPreferences) {

    /**
     * Tablets get the MedicinesNavItem, which carries an icon. Phones get a plain string header
     * with the same title text.
     */
    private fun createNavItem(): InteractionHeaderItem {
        return if (deviceType.isTablet()) {
            InteractionHeaderItem.MedicinesNavItem()
        } else {
            InteractionHeaderItem.StringHeaderItem(R.string.interaction_details_nav_medicines)
        }
    }

    private fun addInteractionResults(
        interactionEntry: InteractionEntry,
        interactionDetailsList: MutableList<InteractionDetailsItem>,
        doShowFloatingButton: Boolean
    ) {
        // The no-interactions case takes precedence. Otherwise the interaction sections are added,
        // followed by the explanation text.
        if (interactionEntry.noInteractionsFound) {
            addNoResults(interactionDetailsList, doShowFloatingButton)
        } else {
            // interactions found; it's possible to check
            interactionEntry.let { addInteractions(it, interactionDetailsList) }
            // A missing preference still adds a row, with empty text, instead of leaving the row
            // out.
            interactionDetailsList.add(TextItem(appPreferences.getString("wwc.result.explanation") ?: ""))
        }
    }

    private fun addInteractions(
        interactionEntry: InteractionEntry,
        interactionDetailsList: MutableList<InteractionDetailsItem>
    ) {
        // Severity 1 and severity 2 share one header, which is added only when at least one of
        // them is present.
        if (interactionEntry.hasSeverity1 || interactionEntry.hasSeverity2) {
            interactionDetailsList.add(InteractionHeaderItem.StringHeaderItem(R.string.interaction_details_interactions))
        }
        if (interactionEntry.hasSeverity1) {
            // The !! relies on hasSeverity1 implying that interaction is non-null. The index
            // restarts at 0 for each section, so two severity-1 entries and one severity-2 entry
            // get the indices 0, 1 and 0.
            interactionEntry.interaction!!.severity1.forEachIndexed { i, interaction ->
                interactionDetailsList.add(
                    InteractionListItem(
                        interaction,
                        i,
                        InteractionListItem.InteractionType.SEVERITY1
                    )
                )
            }
        }
        if (interactionEntry.hasSeverity2) {
            interactionEntry.interaction!!.severity2.forEachIndexed { i, interaction ->
                interactionDetailsList.add(
                    InteractionListItem(
                        interaction,
                        i,
                        InteractionListItem.InteractionType.SEVERITY2
                    )
                )
            }
        }
        // Double therapy gets its own header, independent of whether any severity rows were added.
        if (interactionEntry.hasDubleThreatments) {
            interactionDetailsList.add(InteractionHeaderItem.StringHeaderItem(R.string.interaction_details_doubletherapy))
            interactionEntry.interaction!!.duplicateTreatments.forEachIndexed { i, duplicateTreatment ->
                interactionDetailsList.add(
                    InteractionListItem(
                        duplicateTreatment,
                        i,
                        InteractionListItem.InteractionType.DOUBLE_THERAPY
                    )
                )
            }
        }
    }

    private fun addNoResults(interactionDetailsList: MutableList<InteractionDetailsItem>, showNavigation: Boolean) {
        // With navigation, the header also carries the in-progress subtitle. Without it, only the
        // plain title is shown.
        val header = if(showNavigation)
                InteractionHeaderItem.ResultsFoundNavItem()
        else
            InteractionHeaderItem.StringHeaderItem(R.string.interaction_details_nav_results_found)
        interactionDetailsList.add(header)
        interactionDetailsList.add(TextItem(appPreferences.getString("wwc.no_results") ?: ""))
    }

    /**
     * Used instead of the results block, so no results header is added. The nav item and drug rows
     * still follow it in map.
     */
    private fun addNotEnoughItems(interactionDetailsList: MutableList<InteractionDetailsItem>) {
        interactionDetailsList.add(InteractionHeaderItem.StringHeaderItem(R.string.wwc_inter_title))
        interactionDetailsList.add(MessageItem(null, R.string.not_enough_drugs_to_check_interaction))
        interactionDetailsList.add(TextItem(appPreferences.getString("wwc.result.explanation") ?: ""))
    }

    /**
     * Maps an [InteractionEntry] to a list with elements of type [InteractionDetailsItem].
     *
     * @param interactionEntry The [InteractionEntry] to map.
     * @param isInEditMode Indicates whether the row in the list should be editable.
     * @param markedForDeletionDrugs A subset of the [items][Item] from the interaction entry
     * that are marked for deletion in edit mode.
     * @param showNavigation Determines whether the navigation header is shown when no interactions were found.
     */
    fun map(
        interactionEntry: InteractionEntry,
        isInEditMode: Boolean = false,
        markedForDeletionDrugs: Set<Item> = setOf(),
        showNavigation: Boolean = true
    ): List<InteractionDetailsItem> {
        val interactionDetailsList = mutableListOf<InteractionDetailsItem>()

        // the title header is just for tablet
        if (deviceType.isTablet()) {
            // The entry name may be null, because DrugNameHeaderItem accepts a nullable name.
            interactionDetailsList.add(InteractionHeaderItem.DrugNameHeaderItem(interactionEntry.name))
        }

        // This is checked before noInteractionsFound, so when there are too few drugs the
        // no-results block is never shown.
        if (interactionEntry.notEnoughItemsForInteractions) {
            // not enough items to even perform and interaction check
            addNotEnoughItems(interactionDetailsList)
        } else {
            addInteractionResults(interactionEntry, interactionDetailsList, showNavigation)
        }
        // Added in every case, always after the result rows and before the drug rows.
        interactionDetailsList.add(createNavItem())
        interactionEntry.items.map { it.item }.forEach { item ->
            item!!
            val markedForDeletion = if (isInEditMode) {
                // Matching is by _id, not object equality, so a different Item instance with the
                // same id still counts as marked. The id list is rebuilt for every drug.
                markedForDeletionDrugs.map { it._id }.contains(item._id)
            } else {
                // Outside edit mode no row is marked, whatever the set contains.
                false
            }
            interactionDetailsList.add(
                InteractionDrugModel(
                    item,
                    markedForDeletion,
                    isInEditMode
                )
            )
        }

        return interactionDetailsList
    }
}
