package norlator.mobile.wub.de.apothekeelixier.modules.articles.domain

/** A chapter of an article with the credits of its pictures. */
data class Chapter(
    val title: String? = null,
    val content: String = "",
    val mediaCredits: MediaCredits? = null
) {
    /** Credit lines of the media of a chapter. */
    data class MediaCredits(val mediaCreditsList: List<String> = emptyList())
}
