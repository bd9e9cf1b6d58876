package norlator.mobile.wub.de.apothekeelixier.ui.main

/** The main screen with the alternative (tablet, landscape) layout; its own manifest entry. */
class MainActivityL : MainActivity()
