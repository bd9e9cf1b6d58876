package norlator.mobile.wub.de.apothekeelixier.modules.planner.business

import org.threeten.bp.Instant

/**
 * The moment a drug's stock is used up by the scheduled doses.
 */
data class SupplyLowEvent(val dateTime: Instant)
