package norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.models

/** A widget of the new home screen. */
abstract class NewHomeScreenWidget
