package norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain

/** The kind of device the app runs on; read both as property (`isTablet`) and as call (`isTablet()`). */
enum class DeviceType {
    PHONE,
    TABLET;

    @get:JvmName("getIsTablet")
    val isTablet: Boolean
        get() = this == TABLET

    @get:JvmName("getIsPhone")
    val isPhone: Boolean
        get() = this == PHONE

    fun isTablet(): Boolean = isTablet

    fun isPhone(): Boolean = isPhone
}
