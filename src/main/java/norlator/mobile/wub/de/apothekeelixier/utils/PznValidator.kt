package norlator.mobile.wub.de.apothekeelixier.utils

import javax.inject.Inject

/** Checks a PZN (Pharmazentralnummer) of 7 or 8 digits by its check digit. */
class PznValidator @Inject constructor() {

    fun isValid(pzn: String): Boolean {
        if (pzn.length !in 7..8 || !pzn.all { it.isDigit() }) return false
        val digits = pzn.map { it - '0' }
        // PZN-8 weighs its first seven digits 1..7, PZN-7 its first six digits 2..7.
        val firstWeight = if (digits.size == 8) 1 else 2
        val sum = digits.dropLast(1).withIndex().sumOf { (index, digit) -> digit * (index + firstWeight) }
        val check = sum % 11
        return check != 10 && check == digits.last()
    }
}
