package norlator.mobile.wub.de.apothekeelixier.modules.magazines.domain

/** The pharmacy's magazine page: the HTML shown in the app and the covers of the current magazines, newest first. */
data class MagazinesPage(
    val html: String = "",
    val covers: List<MagazineCover> = emptyList()
) {
    /** [magazine] is the short name of a MagazineTitles value. */
    data class MagazineCover(val magazine: String = "", val imageUrl: String = "")
}
