package norlator.mobile.wub.de.apothekeelixier.modules.ar.business

import norlator.mobile.wub.de.apothekeelixier.modules.ar.models.ArPattern

/** The AR patterns loaded for this run of the app; the scanner's detector reads them. */
class ArPatternStore {

    @Volatile
    var patterns: List<ArPattern> = emptyList()
}
