package norlator.mobile.wub.de.apothekeelixier.ui.displayable

/** A row of a teaser list: an article's identity and title, and whether the row is selected. */
abstract class DisplayableTeaserItem {
    abstract val id: TeaserItemId
    abstract val title: String
    var isSelected: Boolean = false
}
