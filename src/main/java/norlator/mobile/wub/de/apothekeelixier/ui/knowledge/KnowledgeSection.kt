/*
 * Ties each knowledge section to its title string resource, the article type it lists and its
 * navigation entry. Sections travel in fragment arguments as ordinals, so fromOrdinal turns them
 * back into constants, and ADVISER serves as the default.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.knowledge

import androidx.annotation.StringRes

import norlator.mobile.wub.de.apothekeelixier.modules.articles.domain.search.ArticleTypes
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation

import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * Enum for the different knowledge sections.
 */
enum class KnowledgeSection(
    @StringRes val resourceId: Int,
    val articleTypes: ArticleTypes,
    val navigation: AppNavigation
) {
    /**
     * Declaration order fixes the ordinals stored in fragment arguments, so reordering changes
     * which section a stored value means.
     */
    NEWS(R.string.news_title, ArticleTypes.NEWS, AppNavigation.NEWS),
    MAGAZINES(R.string.new_nav_section_3_item_4_sub_3, ArticleTypes.MAGAZINES, AppNavigation.LIBRARY_MAGAZINES),
    ADVISER(R.string.knwoledge_adviser, ArticleTypes.ADVICE, AppNavigation.KNOWLEDGE_ADVISER),
    HERBS(R.string.knwoledge_herbs, ArticleTypes.PLANT, AppNavigation.KNOWLEDGE_HERBS),
    LABORATORY(R.string.knwoledge_laboratory, ArticleTypes.LAB_VALUES, AppNavigation.KNOWLEDGE_LABO),
    GLOSSARY(R.string.knwoledge_glossary, ArticleTypes.GLOSSARY, AppNavigation.KNOWLEDGE_GLOSSARY);

    companion object KnowledgeSectionLookup {
        /**
         * Indexes the constants directly, so 0 gives NEWS and 3 gives HERBS, while a negative
         * value or one of 6 or more throws ArrayIndexOutOfBoundsException.
         */
        fun fromOrdinal(ordinal: Int): KnowledgeSection = values()[ordinal]
        val default = ADVISER
    }
}
