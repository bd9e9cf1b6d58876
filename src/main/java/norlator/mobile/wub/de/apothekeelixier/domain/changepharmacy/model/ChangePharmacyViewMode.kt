package norlator.mobile.wub.de.apothekeelixier.domain.changepharmacy.model

/** How search results are shown: as a list or on a map. */
enum class ChangePharmacyViewMode {
    LIST,
    MAP
}
