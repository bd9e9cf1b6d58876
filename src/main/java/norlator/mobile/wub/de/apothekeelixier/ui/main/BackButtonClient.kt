package norlator.mobile.wub.de.apothekeelixier.ui.main

/** A screen that handles the back key itself: the action returns true when it handled the press. */
interface BackButtonClient {
    val backButtonAction: () -> Boolean
}
