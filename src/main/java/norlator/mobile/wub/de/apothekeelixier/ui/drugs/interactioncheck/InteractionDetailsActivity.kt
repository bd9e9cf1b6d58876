/*
 * Shows the details of one interaction-check entry in a toolbar screen. Callers launch it through
 * start, which packs the entry's database id and name into the intent. The entryDbId and entryName
 * delegates read those values back, and onCreate hands them to InteractionDetailsFragment, which
 * it places into the layout's container.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import norlator.mobile.wub.de.apothekeelixier.ui.base.ToolbarBaseActivity
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentHelper
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentReplacer
import norlator.mobile.wub.de.apothekeelixier.commons.withExtras
import norlator.mobile.wub.de.apothekeelixier.commons.extra
import kotlinx.android.synthetic.main.activity_details_fragment.*
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class InteractionDetailsActivity : ToolbarBaseActivity(R.layout.activity_details_fragment) {

    private val entryDbId: Long by extra("ENTRY_DB_ID")
    private val entryName: String by extra("ENTRY_NAME")

    companion object {
        // The extra keys written here must match the keys the entryDbId and entryName delegates
        // read, since those properties look their values up by name.
        fun start(context: Context, entryDbId: Long, name: String) {
            val intent = Intent(context, InteractionDetailsActivity::class.java).apply {
                withExtras("ENTRY_DB_ID" to entryDbId, "ENTRY_NAME" to name)
            }
            context.startActivity(intent)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        FragmentHelper.setHomeAsUpEnabled(this, true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FragmentHelper.setHomeAsUpEnabled(this, true)
        // This is the only place entryDbId and entryName are read, so the intent must already
        // carry both extras, as start provides.
        FragmentReplacer(
            supportFragmentManager,
            InteractionDetailsFragment.newInstance(entryDbId, entryName),
            uiDetailsFragmentContainer.id,
            addToBackStack = false
        ).show()

        // Replaces the toolbar's navigation icon with the white back-arrow drawable.
        toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white_24dp)

    }

}
