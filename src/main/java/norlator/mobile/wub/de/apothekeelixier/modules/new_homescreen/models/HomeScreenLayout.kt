package norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.models

/** The new home screen: its widgets and background image name. */
data class HomeScreenLayout(
    val widgets: List<NewHomeScreenWidget>,
    val backgroundImage: String?
)
