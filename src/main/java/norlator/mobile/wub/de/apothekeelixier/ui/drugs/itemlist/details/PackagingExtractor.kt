package norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.details

import android.app.Application
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.DrugDetails
import javax.inject.Inject
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/** The packages of a drug with several package sizes, by PZN; blank for a single package. */
class PackagingExtractor @Inject constructor(private val application: Application) : (DrugDetails) -> String {

    override fun invoke(details: DrugDetails): String =
        if (details.hasMultiplePackages) {
            application.getString(
                R.string.drug_details_packages,
                details.productFams.mapNotNull { it.pzn }.joinToString(", ") { "PZN $it" }
            )
        } else {
            ""
        }
}
