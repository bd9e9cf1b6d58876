package norlator.mobile.wub.de.apothekeelixier.ui.news

import norlator.mobile.wub.de.apothekeelixier.ui.displayable.DisplayableTeaserItem

/** Keeps the news whose title contains the search text (ignoring case); an empty text keeps all. */
class NewsFilter(@Suppress("unused") private val viewModel: NewsViewModel) :
        (CharSequence, List<DisplayableTeaserItem>) -> List<DisplayableTeaserItem> {

    override fun invoke(text: CharSequence, items: List<DisplayableTeaserItem>): List<DisplayableTeaserItem> =
        if (text.isBlank()) items else items.filter { it.title.contains(text.trim(), ignoreCase = true) }
}
