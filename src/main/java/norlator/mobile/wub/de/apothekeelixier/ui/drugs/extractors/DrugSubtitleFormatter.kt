/*
 * Picks a drug's subtitle. Drugs with multiple packages get a localized label, shown under the
 * vendor name when one exists. All other drugs fall through to DrugSubtitleExtractor's formats.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.extractors

import android.content.Context

import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Drug

import mobile.wub.de.SertuernerApothekeEverswinkel.R

class DrugSubtitleFormatter(
        private val subtitleExtractor: DrugSubtitleExtractor,
        private val context: Context
)
{
    fun getSubtitle(drug: Drug): String {
        return if(drug.vendorName != null && drug.details.hasMultiplePackages) {
            listOf(drug.vendorName, multiplePackagesLabel).joinToString("\n")
        }
        else if(drug.details.hasMultiplePackages) {
            multiplePackagesLabel
        }
        else {
            // Only single-package drugs reach this call, so only the extractor's two
            // single-package formats apply here.
            subtitleExtractor.formatDrugSubtitle(drug)
        }
    }

    /**
     * The resource is read again on every access, not cached.
     */
    private val multiplePackagesLabel: String get() = context.getString(R.string.drug_multiple_packages)
}
