package norlator.mobile.wub.de.apothekeelixier.ui.ar

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import norlator.mobile.wub.de.apothekeelixier.commons.withArguments
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import javax.inject.Inject

/** Shows the items read from a medication plan in the plan dialog (ui.medplan.MedPlanFragment) over the activity. */
class MedicationPlanScreen @Inject constructor(private val activity: AppCompatActivity) {

    fun isShowing(): Boolean = activity.supportFragmentManager.findFragmentByTag(TAG) != null

    /** Disposing the returned Disposable closes the dialog. */
    fun showItems(items: List<Item>): Disposable {
        val fragmentManager = activity.supportFragmentManager
        // Created by name with MedPlanFragment.newInstance's argument: that screen is not in the build yet.
        val dialog = fragmentManager.fragmentFactory.instantiate(activity.classLoader, MED_PLAN_FRAGMENT) as DialogFragment
        dialog.withArguments(ITEMS_KEY to items).show(fragmentManager, TAG)
        return Disposables.fromAction { dialog.dismissAllowingStateLoss() }
    }

    private companion object {
        const val MED_PLAN_FRAGMENT = "norlator.mobile.wub.de.apothekeelixier.ui.medplan.MedPlanFragment"
        const val ITEMS_KEY = "medplanfragment.items"
        const val TAG = "MedicationPlanScreen"
    }
}
