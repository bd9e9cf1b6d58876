package norlator.mobile.wub.de.apothekeelixier.modules.planner.notifications

/**
 * Progress of a calendar sync: [processed] of [total] rows written.
 */
data class SyncProgress(val processed: Int, val total: Int)
