package norlator.mobile.wub.de.apothekeelixier.ui.drugs

import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.DrugsFragment.DrugsTab
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.InteractionCheckFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.leaflet.LeafletListFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.mydrugs.MyDrugsListFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.RemindersFragment

/** The pages of the drugs screen: one fragment for each tab the pharmacy's configuration enables. */
class DrugsPagerAdapter(private val activity: AppCompatActivity, fragmentManager: FragmentManager, private val shownTab: ShownDrugsTab) :
    FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private var tabs: List<DrugsTab> = emptyList()

    fun setTabs(tabs: List<DrugsTab>) {
        this.tabs = tabs
        notifyDataSetChanged()
    }

    /** The tab's page, or 0 when the tab is not shown. */
    fun positionOf(tab: DrugsTab): Int = tabs.indexOf(tab).coerceAtLeast(0)

    override fun getCount(): Int = tabs.size

    override fun getItem(position: Int): Fragment = tabFragments.getValue(tabs[position]).invoke()

    override fun getPageTitle(position: Int): CharSequence = activity.getString(tabs[position].titleResId)

    /** The pager's current page, before the pages beside it are started. */
    override fun setPrimaryItem(container: ViewGroup, position: Int, item: Any) {
        super.setPrimaryItem(container, position, item)
        shownTab.show(tabs[position])
    }

    companion object {
        /**
         * The screen of each tab that is in the build, one line each; a tab missing here is not shown, and its
         * drawer entry says "feature not available".
         */
        val tabFragments: Map<DrugsTab, () -> Fragment> = mapOf(
            DrugsTab.PLANNER to ::MyDrugsListFragment,
            DrugsTab.REMINDERS to { RemindersFragment() },
            DrugsTab.INTERACTIONS to { InteractionCheckFragment() },
            DrugsTab.LEAFLET to ::LeafletListFragment,
            DrugsTab.PREORDER to { norlator.mobile.wub.de.apothekeelixier.ui.drugs.preorder.PreorderFragment() },
        )
    }
}
