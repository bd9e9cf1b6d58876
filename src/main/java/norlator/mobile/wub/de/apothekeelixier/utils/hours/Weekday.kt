/*
 * Lists the seven days with a zero-based index starting at Monday and a label string resource for
 * each, and converts a DayOfWeekEntity into a Weekday by matching names.
 */
package norlator.mobile.wub.de.apothekeelixier.utils.hours

import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.DayOfWeekEntity
import kotlin.jvm.JvmField
import mobile.wub.de.SertuernerApothekeEverswinkel.R

enum class Weekday(@JvmField val index: Int, @JvmField val labelResId: Int) {
    MONDAY(0, R.string.monday),
    TUESDAY(1, R.string.tuesday),
    WEDNESDAY(2, R.string.wednesday),
    THURSDAY(3, R.string.thursday),
    FRIDAY(4, R.string.friday),
    SATURDAY(5, R.string.saturday),
    SUNDAY(6, R.string.sunday);

    companion object {
        fun fromEntity(entity: DayOfWeekEntity?): Weekday? {
            if (entity == null) {
                return null
            }
            // Returns the first constant whose name starts with the entity's name. The match is
            // case-sensitive, so "MON" gives MONDAY, while "Mon" or a name that matches no
            // constant gives null.
            return values().firstOrNull {
                it.name.startsWith(entity.name)
            }
        }
    }
}
