/*
 * Wraps either an Interaction or a DuplicateTreatment as one list row, deriving its display text
 * and icon. The two public constructors each fill exactly one source and pass null for the other
 * through the private constructor. The init block builds the text once from the source's drug
 * names, and getIconRes maps the row type to a drawable.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.models

import androidx.annotation.DrawableRes
import norlator.mobile.wub.de.apothekeelixier.modules.interaction.domain.DuplicateTreatment
import norlator.mobile.wub.de.apothekeelixier.modules.interaction.domain.Interaction

import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * Wrapper class for a severity or a double-therapy entry.
 * One of [duplicateTreatment] and [interaction] will always be null.
 */
class InteractionListItem private constructor(
    private val interaction: Interaction?, private val duplicateTreatment: DuplicateTreatment?,
    val index: Int, val interactionType: InteractionType
    ) : InteractionDetailsItem {

    /**
     * Assigned only by buildText during construction, since the setter is private.
     */
    var text: String? = null
        private set

    private var selected = false
    /**
     * Starts from the non-null constructor type.
     */
    private var currentType : InteractionType? = interactionType

    val isSelected: Boolean
        get() = selected

    enum class InteractionType {
        SEVERITY1,
        SEVERITY2,
        DOUBLE_THERAPY
    }

    /**
     * Runs after the property initializers above it, so the text it sets is not reset to null
     * afterwards.
     */
    init {
        buildText()
    }

    constructor(duplicateTreatment: DuplicateTreatment, index: Int, interactionType: InteractionType) : this(
        null,
        duplicateTreatment,
        index,
        interactionType
    )

    constructor(interaction: Interaction, index: Int, interactionType: InteractionType) : this(
        interaction,
        null,
        index,
        interactionType
    )


    /**
     * Each drug name is followed by a line break, and trim drops the final one. For example, drugs
     * named A and B give "A\nB". When a source is present but has no drugs, the text is an empty
     * string.
     */
    private fun buildText() {
        val stringBuilder = StringBuffer()
        if (interaction != null) {
            for (item in interaction.drugs) {
                stringBuilder.append(item.name)
                stringBuilder.appendLine()
            }
            text = stringBuilder.toString().trim()
        }
        if (duplicateTreatment != null) {
            for (item in duplicateTreatment.drugs) {
                stringBuilder.append(item.name)
                stringBuilder.appendLine()
            }
            text = stringBuilder.toString().trim()
        }
    }

    @DrawableRes
    fun getIconRes(): Int {
        // The else branch is reached only when currentType is null.
        return when (currentType) {
            InteractionType.SEVERITY1 -> {
                R.drawable.ic_stop_outline
            }
            InteractionType.SEVERITY2 -> {
                R.drawable.ic_warning_outline
            }
            InteractionType.DOUBLE_THERAPY -> {
                R.drawable.ic_overload
            }
            else -> {
                -1
            }
        }
    }


}
