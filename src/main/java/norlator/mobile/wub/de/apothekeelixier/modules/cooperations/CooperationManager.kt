package norlator.mobile.wub.de.apothekeelixier.modules.cooperations

import javax.inject.Inject

/** Finds the cooperation of a pharmacy, by its customer number or by a cooperation reference key. */
class CooperationManager @Inject constructor(private val customerCooperations: CustomerCooperations) {

    /**
     * A customer number stands for its reference keys, anything else is taken as a reference key; the first key
     * with a cooperation wins. Null when none has one.
     */
    fun findCooperation(customerNumberOrKey: String): CooperationInfo? {
        val referenceKeys = customerCooperations.findReferenceKeys(customerNumberOrKey) ?: listOf(customerNumberOrKey)
        return referenceKeys.asSequence().mapNotNull { customerCooperations.findCooperation(it) }.firstOrNull()
    }
}
