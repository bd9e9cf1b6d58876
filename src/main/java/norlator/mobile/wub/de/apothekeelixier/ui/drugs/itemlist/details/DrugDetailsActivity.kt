/*
 * Hosts a drug's details on their own screen. startDrugDetails packs the item and two flags into
 * the intent and starts the activity for a result from the given fragment. onCreate reads these
 * back through extra delegates and hands them to DetailsFragmentLauncher, which places the details
 * in the drug_details container.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.details

import android.content.Intent
import android.os.Bundle
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseActivity
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.extractors.DetailsFragmentLauncher
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentFactory
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentHelper
import norlator.mobile.wub.de.apothekeelixier.commons.withExtras
import norlator.mobile.wub.de.apothekeelixier.commons.extra
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class DrugDetailsActivity : BaseActivity(R.layout.activity_drug_details) {

    companion object {
        /**
         * Returns the companion object itself, so launcher.startDrugDetails is the same call as
         * startDrugDetails.
         */
        val launcher get() = this

        fun startDrugDetails(
            fragment: BaseFragment,
            item: ItemDetailsView,
            forceShowNote: Boolean = false,
            drugAllowFreetextEdit: Boolean = true
        ) {
            val launchBundle = Intent(fragment.requireContext(), DrugDetailsActivity::class.java)
                .also {
                    // These keys must match the extra delegates below, which read the values back
                    // by name.
                    it.withExtras(
                        "KEY_ITEM" to item,
                        "KEY_FORCE_SHOW_NOTE" to forceShowNote,
                        "KEY_DRUG_FREE_TEXT_EDIT" to drugAllowFreetextEdit
                    )
                }

            // The fragment receives request code 111 in its result callback.
            fragment.startActivityForResult(launchBundle, 111)
        }
    }

    /**
     * Each value is read from the launch intent under the key that startDrugDetails set.
     */
    private val item: ItemDetailsView by extra("KEY_ITEM")
    private val forceShowNote: Boolean by extra("KEY_FORCE_SHOW_NOTE")
    private val drugAllowFreetextEdit: Boolean by extra("KEY_DRUG_FREE_TEXT_EDIT")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FragmentHelper.applyTransition(this, true)

        DetailsFragmentLauncher(
            supportFragmentManager,
            R.id.drug_details,
            FragmentFactory
        ).showDetails(item, forceShowNote, drugAllowFreetextEdit)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        FragmentHelper.applyTransition(this, true)
    }
}
