package norlator.mobile.wub.de.apothekeelixier.ui.drugs.extractors

import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.persistence.FreetextParser
import javax.inject.Inject

/** The small heading above a list row's title: for whom the item is; empty when not given. */
class HeadingExtractor @Inject constructor() {

    fun extract(item: Item): String = FreetextParser.of(item).forWhom.orEmpty().trim()
}
