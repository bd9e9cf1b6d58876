/*
 * Hosts the pharmacy search screen and starts it from the companion `start`, which chooses between
 * this class and the tablet subclass `PharmacySearchActivityL` by device type. `onCreate` applies
 * the navigation transition, locks the orientation, sets the toolbar as the action bar, watches
 * the back stack to drive the Up arrow and title, shows onboarding, puts `ChangePharmacyFragment3`
 * into the container as the root, and tints the toolbar. Back and Up both go through
 * `onBackPressed`. Fragments get the first chance to handle that press, and the activity falls
 * back to the default only when they report false. Permission results are passed on to every
 * fragment that `FragmentUtils.forEachFragment` visits.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.pharmacysearch

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import dagger.android.support.DaggerAppCompatActivity
import norlator.mobile.wub.de.apothekeelixier.commons.FragmentUtils
import norlator.mobile.wub.de.apothekeelixier.commons.handleBackPressed
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import norlator.mobile.wub.de.apothekeelixier.modules.onboarding.OnboardingManager
import norlator.mobile.wub.de.apothekeelixier.ui.ThemeColorApplier
import norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy.ChangePharmacyFragment3
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentReplacer
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentHelper
import norlator.mobile.wub.de.apothekeelixier.ui.pharmacysearchhelp.PharmacySearchHelpScreen
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_pharmacy_search.toolbar
import mobile.wub.de.SertuernerApothekeEverswinkel.R

open class PharmacySearchActivity : DaggerAppCompatActivity() {

    companion object {
        /**
         * Only the class differs by device. For example, a tablet gets `PharmacySearchActivityL`
         * and a phone gets this class, and the intent carries no extras or flags.
         */
        fun start(context: Activity, deviceType: DeviceType) {
            val clazz = if (deviceType.isTablet()) {
                PharmacySearchActivityL::class.java
            } else {
                PharmacySearchActivity::class.java
            }
            val intent = Intent(context, clazz)
            context.startActivity(intent)
        }
    }

    @Inject
    lateinit var themer: ThemeColorApplier

    @Inject
    lateinit var pharmacySearchHelpScreen: PharmacySearchHelpScreen

    @Inject
    lateinit var onboardingManager: OnboardingManager

    @Inject
    lateinit var deviceType: DeviceType

    /**
     * Tablets call `applyTransition` with its default arguments and phones pass `true`. The call
     * runs both on create and after every back press the fragments did not handle.
     */
    private fun setupNavigation() {
        if (deviceType.isTablet()) {
            FragmentHelper.applyTransition(this)
        } else {
            FragmentHelper.applyTransition(this, true)
        }
    }

    /**
     * Phones are locked to portrait and tablets to landscape.
     */
    private fun requestedOrientationForDevice(): Int {
        return if(!deviceType.isTablet()) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    private fun hasBackStackEntries(): Boolean {
        val fm = supportFragmentManager
        return fm.backStackEntryCount > 0
    }

    private fun loadSearchFragment() {
        val fragment = ChangePharmacyFragment3.newInstance()
        // `addToBackStack = false` makes the search fragment the root, so the back stack count
        // stays 0 while it is showing and the Up arrow stays hidden.
        val fragmentReplaceInstruction = FragmentReplacer(supportFragmentManager, fragment, R.id.pharmacySearchContainer, addToBackStack = false)
        fragmentReplaceInstruction.show()
    }

    override fun onBackPressed() {
        val fragmentManager = supportFragmentManager
        // The default back behaviour, popping the stack or finishing, runs only when
        // `handleBackPressed` returns false. After it, the transition is applied again.
        val handledByChilds = fragmentManager.handleBackPressed()
        if (!handledByChilds) {
            super.onBackPressed()
            setupNavigation()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupNavigation()
        requestedOrientation = requestedOrientationForDevice()

        setContentView(R.layout.activity_pharmacy_search)
        setSupportActionBar(toolbar)
        // This runs on every back stack change. For example, one pushed entry makes the count 1
        // and shows the Up arrow. Popping back to 0 hides the arrow and restores the search title.
        supportFragmentManager.addOnBackStackChangedListener {
            supportActionBar?.setDisplayHomeAsUpEnabled(hasBackStackEntries())
            if (!hasBackStackEntries()) {
                setTitle(getString(R.string.pharmacy_search_title))
            }
        }

        onboardingManager.show(this)

        loadSearchFragment()

        // This runs after `setSupportActionBar`, so the tint is applied to the toolbar already
        // installed as the action bar.
        themer.tintToolbars(toolbar)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.pharmacy_search_menu, menu)
        return true
    }

    /**
     * The help item opens the injected help screen and consumes the event. Every other item goes
     * to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.search_help_menu -> {
                pharmacySearchHelpScreen.show()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Up is routed through `onBackPressed`, so fragments can intercept it the same way as the
     * hardware back key.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Besides the default handling, each fragment reached by `forEachFragment` gets the same
     * request code, permissions and results.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        val fm = supportFragmentManager
        FragmentUtils.forEachFragment(fm) { fragment ->
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
