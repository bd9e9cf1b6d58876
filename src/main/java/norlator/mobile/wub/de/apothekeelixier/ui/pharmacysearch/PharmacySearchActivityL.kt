package norlator.mobile.wub.de.apothekeelixier.ui.pharmacysearch

/** The pharmacy search on tablets (landscape); its own manifest entry. */
class PharmacySearchActivityL : PharmacySearchActivity()
