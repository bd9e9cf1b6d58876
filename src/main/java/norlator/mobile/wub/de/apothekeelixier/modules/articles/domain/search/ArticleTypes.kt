package norlator.mobile.wub.de.apothekeelixier.modules.articles.domain.search

/** Kinds of articles offered by the content server. */
enum class ArticleTypes {
    NEWS,
    MAGAZINES,
    ADVICE,
    PLANT,
    LAB_VALUES,
    GLOSSARY
}
