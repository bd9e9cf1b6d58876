/*
 * Base for the app's injected activities: onCreate locks phones to portrait and tablets to
 * landscape, sets an optional layout, and only when the device already has that orientation goes
 * on to show the migration dialog and start tracking. The lifecycle hooks report each start to the
 * tracking manager and report starts and stops to the security invoker, with StartActivity and
 * StopActivity left out of the start reports. Results from other activities reach the fragments
 * unless they were canceled. An optional idling resource lets tests count work in progress.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.base

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import dagger.android.support.DaggerAppCompatActivity
import norlator.mobile.wub.de.apothekeelixier.commons.FragmentUtils
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import norlator.mobile.wub.de.apothekeelixier.modules.security.business.SecurityInvoker
import norlator.mobile.wub.de.apothekeelixier.services.tracking.business.TrackingManager
import norlator.mobile.wub.de.apothekeelixier.ui.StopActivity
import norlator.mobile.wub.de.apothekeelixier.ui.ThemeColorApplier
import norlator.mobile.wub.de.apothekeelixier.ui.start.StartActivity
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.MigrationProgressDialog
import norlator.mobile.wub.de.apothekeelixier.utils.AppPreferences
import javax.inject.Inject
import mobile.wub.de.SertuernerApothekeEverswinkel.R

abstract class BaseActivity @JvmOverloads constructor(private val layoutRes: Int = -1) : DaggerAppCompatActivity() {

    /**
     * While this is null, incrementIdling and decrementIdling do nothing.
     */
    private var idlingResource: androidx.test.espresso.idling.CountingIdlingResource? = null
    /**
     * configureOrientation requests the target orientation only while isForceOrientation returns
     * true, and subclasses may override that check.
     */
    private var forceOrientation = true
    /**
     * Written by configureOrientation; when false, onCreate stops right after setting the layout.
     */
    private var inCorrectOrientation = false
    /**
     * Computed once, on first read, from the injected deviceType, so it must not be read before
     * injection. NONE means no locking is done.
     */
    private val tabletCheck: Boolean by lazy(LazyThreadSafetyMode.NONE) {
        deviceType == DeviceType.TABLET
    }

    @Inject
    lateinit var deviceType: DeviceType

    @Inject
    lateinit var themer: ThemeColorApplier

    @Inject
    lateinit var securityInvoker: SecurityInvoker

    @Inject
    lateinit var trackingManager: TrackingManager

    @Inject
    lateinit var mAppPreferences: AppPreferences

    fun isTablet(): Boolean {
        return tabletCheck
    }

    fun incrementIdling() {
        idlingResource?.increment()
    }

    fun decrementIdling() {
        idlingResource?.decrement()
    }

    open fun isForceOrientation(): Boolean {
        return forceOrientation
    }

    open fun setForceOrientation(force: Boolean) {
        forceOrientation = force
    }

    fun isInCorrectOrientation(): Boolean {
        return inCorrectOrientation
    }

    fun setInCorrectOrientation(inCorrectOrientation: Boolean) {
        this.inCorrectOrientation = inCorrectOrientation
    }

    /**
     * Example: a phone held in landscape gives inCorrectOrientation = false and requests portrait.
     * Android then normally recreates the activity in portrait, and on that pass the check holds
     * and onCreate runs to the end.
     */
    protected open fun configureOrientation() {
        val currentOrientation: Int
        val requestedOrientation: Int
        if (isTablet()) {
            currentOrientation = Configuration.ORIENTATION_LANDSCAPE
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            currentOrientation = Configuration.ORIENTATION_PORTRAIT
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        inCorrectOrientation = resources.configuration.orientation == currentOrientation
        AppLog.d(
            this,
            "Launching " + javaClass.simpleName + " isInCorrectOrientation = "
                    + inCorrectOrientation
        )
        if (isForceOrientation() && !inCorrectOrientation) {
            setRequestedOrientation(requestedOrientation)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Canceled results stop here. Any other result code is passed to each fragment that
        // FragmentUtils.forEachFragment visits.
        if (resultCode == RESULT_CANCELED) {
            return
        }
        FragmentUtils.forEachFragment(supportFragmentManager) { fragment ->
            fragment.onActivityResult(requestCode, resultCode, intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureOrientation()

        // The layout is set even on a wrong-orientation pass, so the screen is never left without
        // content.
        if (layoutRes != -1) {
            setContentLayout(layoutRes)
        }

        if (!inCorrectOrientation) {
            // Skip the rest until the activity runs in its intended orientation
            return
        }

        if (this !is StartActivity) {
            // The tag lookup stops a second dialog from being shown when a recreated activity
            // already has the first one restored by the fragment manager.
            if (mAppPreferences.isMigrationPending() && supportFragmentManager.findFragmentByTag(MigrationProgressDialog::class.java.simpleName.toString()) == null) {
                val message = resources.getString(R.string.migration_dialog_msg)
                val titleStartsLogin = resources.getString(R.string.migration_dialog_no_network)
                val newInstance = MigrationProgressDialog.newInstance(message, titleStartsLogin)
                newInstance.show(supportFragmentManager, MigrationProgressDialog::class.java
                    .simpleName.toString())
            }
        }

        //initialize tracking
        trackingManager.initialize(false)

    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
        trackingManager.onActivityStart(this)

        // Starts are not reported for StartActivity or StopActivity, but onStop reports stops for
        // every subclass.
        if (this !is StartActivity && this !is StopActivity) {
            securityInvoker.onActivityStarted()
        }
    }

    override fun onStop() {
        super.onStop()
        securityInvoker.onActivityStopped()
    }

    open fun setContentLayout(layoutResId: Int) {
        setContentView(layoutResId)
    }
}
