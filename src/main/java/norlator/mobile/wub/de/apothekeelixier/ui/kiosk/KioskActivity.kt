/*
 * Loads the current issue on each start and shows a loading overlay meanwhile. When an issue event
 * arrives, it launches one of two issue screens, chosen by an intent extra, and finishes. A
 * fetching error shows a short message and also finishes. Callers set the extra through start.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.kiosk

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.lifecycle.Observer
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseActivity
import norlator.mobile.wub.de.apothekeelixier.ui.norlator.issue.IssueActivity
import norlator.mobile.wub.de.apothekeelixier.ui.new_norlator.issue.IssueActivityV2
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.LoadingLayout
import norlator.mobile.wub.de.apothekeelixier.commons.extra
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import javax.inject.Inject
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class KioskActivity : BaseActivity() {
    @Inject
    lateinit var kioskViewModel: KioskViewModel

    /**
     * This is false when the intent has no such extra, so IssueActivity is the default target.
     */
    private val useV2Implementation: Boolean by extra(USE_V2_IMPLEMENTATION_KEY, false)
    private var disposable: Disposable = Disposables.empty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the orientation check fails, onCreate stops here. No layout is set and no observer is
        // registered.
        if (!isInCorrectOrientation()) {
            return
        }
        setContentView(R.layout.activity_kiosk)

        // Only ERROR_FETCHING_ELIXIRS is handled; every other event falls into the empty branch.
        kioskViewModel.errorEvent.observeEvent(this) { event ->
            when (event) {
                KioskViewModel.KioskEvent.ERROR_FETCHING_ELIXIRS -> {
                    Toast.makeText(
                        this,
                        R.string.cannot_open_norlator_issue,
                        Toast.LENGTH_SHORT
                    ).show()
                    finish()
                }
                else -> {
                }
            }
        }

        kioskViewModel.loadingState.observe(this, Observer { isLoading ->
            findViewById<LoadingLayout>(R.id.loadingLayout).setLoadingVisible(isLoading)
        })

        kioskViewModel.issueEvent.observeEvent(this) { issue ->
            if (useV2Implementation) {
                IssueActivityV2.start(this@KioskActivity, issue)
            } else {
                IssueActivity.start(this@KioskActivity, issue)
            }
            // Finishing right after the launch means back navigation from the issue screen does
            // not return to this activity.
            finish()
        }
    }

    override fun onDestroy() {
        disposable.dispose()
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // This runs on every start, not just the first, so returning here before an issue or error
        // arrives triggers another load.
        kioskViewModel.load()
    }

    companion object {
        private const val USE_V2_IMPLEMENTATION_KEY = "USE_V2_IMPLEMENTATION"

        @JvmStatic
        fun start(activity: Activity, useV2Implementation: Boolean = false) {
            val intent = Intent(activity, KioskActivity::class.java)
            intent.putExtra(USE_V2_IMPLEMENTATION_KEY, useV2Implementation)
            activity.startActivity(intent)
        }
    }
}
