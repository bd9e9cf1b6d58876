package norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain

/** The kind of device the app runs on. */
enum class DeviceType {
    PHONE,
    TABLET;

    fun isTablet(): Boolean = this == TABLET

    fun isPhone(): Boolean = this == PHONE
}
