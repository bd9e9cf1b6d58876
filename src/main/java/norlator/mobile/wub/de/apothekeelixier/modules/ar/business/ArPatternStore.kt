package norlator.mobile.wub.de.apothekeelixier.modules.ar.business

import norlator.mobile.wub.de.apothekeelixier.modules.ar.models.ArPattern
import javax.inject.Inject
import javax.inject.Singleton

/** The AR patterns loaded for this run of the app; the scanner's detector reads them. */
@Singleton
class ArPatternStore @Inject constructor() {

    @Volatile
    var patterns: List<ArPattern> = emptyList()
}
