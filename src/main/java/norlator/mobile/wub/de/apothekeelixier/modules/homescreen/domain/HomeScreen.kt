package norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain

/** Home-screen layouts of the pharmacy style, for phone and tablet, day and night, and the pharmacy's colour. */
data class HomeScreen(
    val smartphoneLayout: HomeScreenDefinition? = null,
    val smartphoneLayoutDark: HomeScreenDefinition? = null,
    val tabletLayout: HomeScreenDefinition? = null,
    val tabletLayoutDark: HomeScreenDefinition? = null,
    val marker: Marker? = null,
    val pharmacyColorString: String? = null
) {
    /** Where the style's files lie on disk. */
    data class Marker(val rootPath: String)
}
