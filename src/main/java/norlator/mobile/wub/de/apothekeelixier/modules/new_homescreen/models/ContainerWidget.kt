package norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.models

/** The block holding special offers and news on the new home screen. */
data class ContainerWidget(
    private val offers: Boolean = false,
    private val news: Boolean = false
) : NewHomeScreenWidget() {

    fun hasOffers(): Boolean = offers

    fun hasNews(): Boolean = news
}
