package norlator.mobile.wub.de.apothekeelixier.ui.main

/** An activity whose back key a screen may take over: the action returns true when it handled the press. */
interface BackButtonProvider {
    var backButtonAction: (() -> Boolean)?
}
