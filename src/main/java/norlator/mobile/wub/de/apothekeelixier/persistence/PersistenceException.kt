package norlator.mobile.wub.de.apothekeelixier.persistence

/**
 * A failed database operation; wraps the SQLException that caused it.
 */
class PersistenceException(cause: Throwable) : Exception(cause)
