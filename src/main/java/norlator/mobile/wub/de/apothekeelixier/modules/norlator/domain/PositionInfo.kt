package norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain

/** The page of the issue that is shown now. */
data class PositionInfo(val articleIndex: Int, val pageIndex: Int)
