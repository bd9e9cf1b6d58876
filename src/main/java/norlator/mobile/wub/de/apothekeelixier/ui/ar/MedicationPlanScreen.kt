package norlator.mobile.wub.de.apothekeelixier.ui.ar

import androidx.appcompat.app.AppCompatActivity
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.ui.medplan.MedPlanFragment
import javax.inject.Inject

/** Shows the items read from a medication plan in the plan dialog (MedPlanFragment) over the activity. */
class MedicationPlanScreen @Inject constructor(private val activity: AppCompatActivity) {

    fun isShowing(): Boolean = activity.supportFragmentManager.findFragmentByTag(TAG) != null

    /** Disposing the returned Disposable closes the dialog. */
    fun showItems(items: List<Item>): Disposable {
        val dialog = MedPlanFragment.newInstance(items)
        dialog.show(activity.supportFragmentManager, TAG)
        return Disposables.fromAction { dialog.dismissAllowingStateLoss() }
    }

    private companion object {
        const val TAG = "MedicationPlanScreen"
    }
}
