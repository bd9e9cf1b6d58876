package norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets

/** A place in an issue: the article and the position inside it. */
data class NorlatorPosition(val articlePosition: Int, val position: Int)
