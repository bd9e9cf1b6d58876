package norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local

/**
 * Which fields a search screen offers for a free-text note.
 */
enum class FreeTextOption {
    AllFields,
    TitleOnly,
    Disabled
}
