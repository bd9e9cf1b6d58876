/*
 * Hosts the AR tutorial as a pager of four fixed pages, with each page drawn by
 * ArTutorialPageFragment from a Parcelable page model passed in its arguments. Only the last entry
 * in the page list has isLast set, and the page fragment uses that flag to choose between its skip
 * and close controls. The pager adapter is assigned in onStart rather than onCreate. Every exit
 * goes through finish, which this class overrides so that the shared transition also plays on the
 * way out.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.ar

import android.content.res.Configuration
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import norlator.mobile.wub.de.apothekeelixier.commons.FragmentUtils
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseActivity
import norlator.mobile.wub.de.apothekeelixier.ui.commons.createPagerAdapter
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentHelper
import kotlinx.android.synthetic.main.activity_ar_tutorial.*
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class ArTutorialActivity : BaseActivity(R.layout.activity_ar_tutorial) {

    companion object {
        /**
         * The order of this list is the order of the pages in the pager.
         */
        private val pages = listOf(
            ArTutorialPageModel(
                R.drawable.asset_16_4_x,
                R.string.ar_tutorial_title_1,
                R.string.ar_tutorial_msg_1
            ),
            ArTutorialPageModel(
                R.drawable.asset_13_4_x,
                R.string.ar_tutorial_title_2,
                R.string.ar_tutorial_msg_2
            ),
            ArTutorialPageModel(
                R.drawable.asset_9_4_x,
                R.string.ar_tutorial_title_3,
                R.string.ar_tutorial_msg_3
            ),
            ArTutorialPageModel(
                R.drawable.asset_17_4_x,
                R.string.ar_tutorial_title_4,
                R.string.ar_tutorial_msg_4,
                isLast = true
            )
        )
    }

    @Keep
    data class ArTutorialPageModel(
        val imageRes: Int,
        val titleRes: Int,
        val textRes: Int,
        var isLast: Boolean = false
    ) : Parcelable {

        override fun describeContents() = 0

        /**
         * A Parcel has no field names, so these writes must stay in the same order as the reads in
         * createFromParcel: three ints, then isLast stored as 1 or 0.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.apply {
                writeInt(imageRes)
                writeInt(titleRes)
                writeInt(textRes)
                writeInt(if (isLast) 1 else 0)
            }
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<ArTutorialPageModel> {
                // The fields are read back in the order they were written, and any nonzero int
                // becomes true for isLast.
                override fun createFromParcel(parcel: Parcel) = ArTutorialPageModel(
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt() != 0
                )

                override fun newArray(size: Int) = arrayOfNulls<ArTutorialPageModel?>(size)
            }
        }
    }

    /**
     * The transition is tied to finish instead of to closeTutorial, so any other caller of finish
     * also gets it.
     */
    override fun finish() {
        super.finish()
        FragmentHelper.applyTransition(this)
    }

    fun closeTutorial() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The same helper runs on entry here as in finish on exit.
        FragmentHelper.applyTransition(this)
        applyStatusBarStyle()
        uiArTutorialClose.setOnClickListener { closeTutorial() }
    }

    override fun onStart() {
        super.onStart()
        // Because this runs in onStart, a new adapter is assigned every time the activity becomes
        // visible again.
        setupPager()
    }

    private fun applyStatusBarStyle() {
        FragmentUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.background))
        // Light status bar everywhere except in night mode
        if (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK != Configuration.UI_MODE_NIGHT_YES)
            // Only the night bits of uiMode are compared. For example, UI_MODE_NIGHT_NO and
            // UI_MODE_NIGHT_UNDEFINED both lead to the day theme.
            FragmentUtils.applyDayTheme(this)
    }

    private fun setupPager() {
        uiArTutorialPager.apply {
            // Each page model goes into the fragment's argument Bundle under EXTRA_TUTORIAL_DATA,
            // and ArTutorialPageFragment reads it with the same key.
            adapter = createPagerAdapter(supportFragmentManager, pages) { page ->
                ArTutorialPageFragment().apply { arguments = bundleOf("EXTRA_TUTORIAL_DATA" to page) }
            }
        }
    }
}
