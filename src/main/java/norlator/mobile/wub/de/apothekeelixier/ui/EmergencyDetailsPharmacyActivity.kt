/*
 * Shows an emergency pharmacy in a full-screen activity that hosts an EmergencyMapFragment.
 * createIntent builds a fragment through its factory only to take its arguments bundle. It packs
 * that bundle and a title into one parcelable DetailIntentExtras under a single extra key.
 * onCreate reads the extras back, creates a fresh fragment with that bundle and adds it with a
 * slide-up animation. An intent that does not carry the extra makes getExtras throw during
 * onCreate.
 */
package norlator.mobile.wub.de.apothekeelixier.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import norlator.mobile.wub.de.apothekeelixier.App
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.emergency.EmergencyPharmacy
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseActivity
import norlator.mobile.wub.de.apothekeelixier.ui.emergency.EmergencyMapFragment
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentAdder
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.SlideUpAnimator
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.setFullScreen
import kotlinx.android.parcel.Parcelize
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class EmergencyDetailsPharmacyActivity : BaseActivity() {

    companion object {
        /**
         * The key is derived from the class's simple name, so createIntent and getExtras resolve
         * the same string.
         */
        private val extraDataKey = "${EmergencyDetailsPharmacyActivity::class.java.simpleName}_EXTRA_DATA"
        protected val extraKey get() = extraDataKey

        @JvmStatic fun createIntent(pharmacy: EmergencyPharmacy, context: Context): Intent {
            // The title is resolved from a string resource with the caller's context at the time
            // the intent is built.
            return buildIntent(
                EmergencyMapFragment.Factory.newInstance(pharmacy),
                context,
                context.getString(R.string.emergency_list_today)
            )
        }

        @JvmStatic protected fun getExtras(intent: Intent): DetailIntentExtras {
            // A missing extra yields null, which is turned into an IllegalStateException, so the
            // activity fails while being created.
            return intent.getParcelableExtra(extraKey) as DetailIntentExtras?
                ?: throw IllegalStateException("Invalid intent, have to be created by EmergencyDetailsPharmacyActivity.withFragment() call!")
        }

        @JvmStatic protected fun createFragment(extras: DetailIntentExtras): Fragment {
            // The fragment is always a new EmergencyMapFragment created by reflection, because the
            // extras carry only its arguments. A missing public no-arg constructor is rethrown as
            // IllegalArgumentException with the original cause.
            return EmergencyMapFragment::class.java.let {
                try {
                    it.newInstance()
                } catch (e: Exception) {
                    throw IllegalArgumentException("Fragment of type: ${it} has no public no-arg constructor", e)
                }
            }.apply {
                arguments = extras.fragmentArgs?.apply {
                    // The app's class loader is set on the bundle so that parcelable values inside
                    // it can be unmarshalled after the bundle has travelled through the intent.
                    classLoader = App::class.java.classLoader
                }
            }
        }

        @JvmStatic private fun buildIntent(fragment: Fragment, context: Context, title: String): Intent {
            return Intent(context, EmergencyDetailsPharmacyActivity::class.java).putExtra(extraKey, DetailIntentExtras.create(fragment.arguments, title))
        }
    }

    @Parcelize
    class DetailIntentExtras(
            var fragmentArgs: Bundle? = null,
            var title: String? = null) : Parcelable {

        companion object {
            fun create(fragmentArgs: Bundle?, title: String?): Parcelable =
                DetailIntentExtras().apply {
                    this.fragmentArgs = fragmentArgs
                    this.title = title
                }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Full-screen mode is applied before the layout is inflated.
        setFullScreen(true)
        setContentView(R.layout.actvity_emergency_pharmacy_details)

        findViewById<AppCompatImageView>(R.id.closeButton).setOnClickListener { finish() }
        
        showDetailFragment(getExtras(intent))
    }

    private fun showDetailFragment(extras: DetailIntentExtras) {
        val fragment = createFragment(extras)
        FragmentAdder(supportFragmentManager, fragment, R.id.fragment_container, addToBackStack = false).show(SlideUpAnimator.INSTANCE)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Full-screen mode is applied again after the default back handling has run.
        setFullScreen(true)
    }
}
