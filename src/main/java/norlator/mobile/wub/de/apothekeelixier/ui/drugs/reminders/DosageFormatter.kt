/*
 * Turns reminder numbers into display text through Android plural resources: day counts, hour
 * intervals, dose words and fractional dose amounts. Each plural form is chosen from the
 * quantity's integer part, raised to at least one, so a fraction takes the form for one.
 * formatDosageWithAmount joins formatFraction's number to that plural word. A quantity of exactly
 * zero shows "--" instead.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders

import android.content.Context
import androidx.annotation.PluralsRes
import kotlin.math.abs
import kotlin.math.max
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class DosageFormatter(private val ctx: Context) {

    /**
     * The number is added by hand because getQuantityString gets no format arguments here, e.g. 3
     * gives "3 " plus the form chosen for 3.
     */
    fun formatDays(days: Int): String =
        "$days ${ctx.resources.getQuantityString(R.plurals.day_plural, days)}"

    fun formatDosage(quantity: Float, isTablet: Boolean): String {
        return when {
            // Only exact zero gives the placeholder, so 0.1 still takes the else branch.
            quantity == 0f -> "--"

            else -> {
                // Truncate, then raise to one: 0.5 gives 0 and then 1, and 2.75 gives 2.
                val dosage = max(quantity.toInt(), 1)
                val pluralIdRes =
                    if (isTablet.not()) {
                        R.plurals.dosage_plural
                    } else {
                        R.plurals.tablets_plural
                    }

                // Returns only the word, without any number.
                ctx.resources.getQuantityString(pluralIdRes, dosage)
            }
        }
    }

    /** The plural word of [unit] (see ReminderConverter.unitFor) for the quantity; fractions count as one. */
    fun pluralUnitFor(quantity: Float, @PluralsRes unit: Int): String =
        ctx.resources.getQuantityString(unit, max(quantity.toInt(), 1))

    /**
     * Hours is passed twice: once to pick the plural form and once as the format argument the
     * string can embed.
     */
    fun formatHours(hours: Int): String =
        ctx.resources.getQuantityString(R.plurals.hour_interval_plural, hours, hours)

    fun formatDosageWithAmount(quantity: Float, isTablet: Boolean): String {
        return when {
            quantity == 0f -> "--"

            else -> {
                val dosage = max(quantity.toInt(), 1)
                val pluralIdRes = if (isTablet) {
                    R.plurals.tablets_plural
                } else {
                    R.plurals.dosage_plural
                }
                // For example, 0.25 tablets gives "1/4 " plus the form for one, and 2.5 gives "2 "
                // plus the form for two, because formatFraction truncates values of one and above.
                formatFraction(quantity) + " " + ctx.resources.getQuantityString(
                    pluralIdRes,
                    dosage
                )
            }
        }
    }

    fun formatFraction(dosage: Float): String {
        return when {
            dosage < 1 -> {
                val quarterSteps = listOf(0f, .25f, .5f)
                val diffs = quarterSteps.map { abs(dosage - it) }
                // Ties keep the lower index, so 0.125 gives "0", 0.375 gives "1/4", 0.9 gives
                // "1/2" and negative values give "0"; the list is never empty, so the !! holds.
                val index = diffs.withIndex().minByOrNull { it.value }!!.index

                when (index) {
                    0 -> "0"
                    1 -> "1/4"
                    else -> "1/2"
                }
            }

            else -> dosage.toInt().toString()
        }
    }
}
