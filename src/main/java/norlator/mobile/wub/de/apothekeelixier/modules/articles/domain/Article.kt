package norlator.mobile.wub.de.apothekeelixier.modules.articles.domain

/** A full article: lead text, content, chapters and links to other articles. */
data class Article(
    val title: String? = null,
    val leadText: String = "",
    val content: String = "",
    val author: String? = null,
    val chapters: List<Chapter> = emptyList(),
    val crossLinks: List<CrossLink> = emptyList()
) {
    companion object {
        /** No article shown yet. */
        val NONE = Article()
    }
}
