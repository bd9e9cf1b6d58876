package norlator.mobile.wub.de.apothekeelixier.utils.hours

/** Thrown when a pharmacy has no opening hours for any weekday. */
class MissingOpeningElementsException : RuntimeException()
