package norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain

/**
 * The error body the server sends when a reservation is refused: an error type and its codes ("x-y").
 */
data class OrderErrorResponse(val code: Int = 0, val message: List<String>? = null)
