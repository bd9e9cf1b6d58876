package norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain

/** The pharmacy style installed on the device: the folder holding its home-screen definition and images. */
data class Style(val rootPath: String)
