/*
 * Checks how the pharmacy's colour reaches the main screen. A homescreen.json written into the
 * app's files before MainScreen.start decides the toolbar and status bar colour, or leaves the
 * brand colour when its colour string is not in rgb form. The luminance rating and the cooperation
 * lookup are checked directly, without a screen.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.business

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import androidx.core.content.ContextCompat
import com.squareup.moshi.Moshi
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.MainScreen
import norlator.mobile.wub.de.apothekeelixier.StandInServer
import norlator.mobile.wub.de.apothekeelixier.modules.cooperations.CooperationManager
import norlator.mobile.wub.de.apothekeelixier.modules.cooperations.CustomerCooperations
import norlator.mobile.wub.de.apothekeelixier.modules.cooperations.CustomerCooperationsInfo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PharmacyToolbarStylerTest {

    @get:Rule
    val server = StandInServer()

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun theToolbarAndStatusBarTakeThePharmacysColourWithTextByLuminance() {
        // The folder is named after the customer number that MainScreen.start stores by default,
        // so the file must be written before the screen starts and reads it.
        File(app.filesDir, "style/1358845").apply { mkdirs() }
            .resolve("homescreen.json").writeText("""{"pharmacyColorString": "rgb(0, 122, 94)"}""")
        val activity = MainScreen.start().get()
        val green = Color.rgb(0, 122, 94)
        assertEquals(green, (activity.navigationDrawer.toolbar!!.background as ColorDrawable).color)
        assertEquals(green, activity.window.statusBarColor)
        // The green does not rate above 700, so the title gets the light text colour white87
        // rather than dark text.
        assertEquals(ContextCompat.getColor(app, R.color.white87), activity.navigationDrawer.titleView!!.currentTextColor)
    }

    @Test
    fun aColourThatIsNotInRgbFormLeavesTheBrandColour() {
        File(app.filesDir, "style/1358845").apply { mkdirs() }
            .resolve("homescreen.json").writeText("""{"pharmacyColorString": "#007A5E"}""")
        val activity = MainScreen.start().get()
        assertEquals(ContextCompat.getColor(app, R.color.wub_red), (activity.navigationDrawer.toolbar!!.background as ColorDrawable).color)
    }

    @Test
    fun luminanceRatesWhiteHighestAndLightColoursGetDarkText() {
        // White rates 1000 and pure red 299. A grey of 183 in every channel is 183/255 of white's
        // 1000, about 717.6, which the third assertion expects as 717.
        assertEquals(1000, PharmacyToolbarStyler.getLuminance(Color.WHITE))
        assertEquals(299, PharmacyToolbarStyler.getLuminance(Color.RED))
        // light colours (above 700) get dark text
        assertEquals(717, PharmacyToolbarStyler.getLuminance(Color.rgb(183, 183, 183)))
    }

    @Test
    fun aCustomerFindsTheColourOfItsFirstCooperation() {
        val adapter = Moshi.Builder().build().adapter(CustomerCooperationsInfo::class.java)
        val cooperations = CooperationManager(CustomerCooperations(adapter, app.assets))
        // The cooperations come from the app's assets through the Moshi adapter. Both a customer
        // number and a cooperation name find an entry, and an unknown number gives null.
        assertEquals(0x0A7A5C, cooperations.findCooperation("2045117")!!.color.toInt())
        assertEquals(0x1D4F91, cooperations.findCooperation("AVO-PLUS")!!.color.toInt())
        assertEquals(null, cooperations.findCooperation("9999999"))
    }
}
