/*
 * Hosts the reminder details screen for one drug item. start puts the item into the launching
 * intent under a fixed key. The activity reads it back through the extra delegate under that same
 * key, and onCreate places a ReminderDetailsFragment for that item into the reminder_details
 * container.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders

import android.content.Context
import android.content.Intent
import android.os.Bundle
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.ui.base.ToolbarBaseActivity
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentReplacer
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentHelper
import norlator.mobile.wub.de.apothekeelixier.commons.withExtras
import norlator.mobile.wub.de.apothekeelixier.commons.extra
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class ReminderDetailsActivity : ToolbarBaseActivity(R.layout.activity_reminder_details) {

    companion object {
        fun start(context: Context, item: Item) {
            val intent = Intent(context, ReminderDetailsActivity::class.java)
            intent.withExtras("KEY_ITEM" to item)
            context.startActivity(intent)
        }
    }

    /**
     * The key must match the one start writes into the intent.
     */
    private val item: Item by extra("KEY_ITEM")

    override fun onBackPressed() {
        super.onBackPressed()
        FragmentHelper.applyTransition(this, true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FragmentHelper.applyTransition(this, true)
        // Only on a fresh start. After recreation the fragment manager restores the earlier
        // fragment itself, so adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            FragmentReplacer(
                    supportFragmentManager,
                    ReminderDetailsFragment.newInstance(item),
                    R.id.reminder_details
            ).show()
        }
    }
}
