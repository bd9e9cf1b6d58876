package norlator.mobile.wub.de.apothekeelixier.modules.articles.domain.search

/** Short form of an article for lists: title, the line above it (news) and image. */
data class ArticleTeaser(
    val id: String = "",
    val title: String = "",
    val overhead: String = "",
    val image: ArticleImage = ArticleImage()
) {
    /** Images of a teaser; [mainImageUrl] is blank when there is none. */
    data class ArticleImage(val mainImageUrl: String = "")
}
