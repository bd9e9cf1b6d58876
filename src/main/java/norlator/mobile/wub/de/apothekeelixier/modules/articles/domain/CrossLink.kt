package norlator.mobile.wub.de.apothekeelixier.modules.articles.domain

/** Link to another article; [type] is the name of an ArticleTypes value. */
data class CrossLink(
    val id: String,
    val title: String,
    val type: String
)
