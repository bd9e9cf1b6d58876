package norlator.mobile.wub.de.apothekeelixier

import com.jakewharton.threetenabp.AndroidThreeTen
import com.squareup.picasso.Picasso
import dagger.android.AndroidInjector
import norlator.mobile.wub.de.apothekeelixier.business.photo.ImagePaths
import dagger.android.DaggerApplication
import norlator.mobile.wub.de.apothekeelixier.dagger.DaggerAppComponent
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType

/** The application: root of the Dagger graph, whose injectors reach every activity and fragment. */
class App : DaggerApplication() {

    /** Screens of at least 600 dp on their shorter side are tablets. */
    val deviceType: DeviceType
        get() = if (resources.configuration.smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP) DeviceType.TABLET else DeviceType.PHONE

    override fun onCreate() {
        instance = this
        super.onCreate()
        AndroidThreeTen.init(this)
        ImagePaths.init(this)
        // Picasso keeps one instance for the process: a later App of the same process (each test's) keeps the first.
        runCatching { Picasso.setSingletonInstance(Picasso.Builder(this).build()) }
    }

    override fun applicationInjector(): AndroidInjector<out DaggerApplication> =
        DaggerAppComponent.factory().create(this)

    /** Tablets get the main screen with the alternative (landscape) layout. */
    fun usesAlternativeLayout(): Boolean = deviceType.isTablet()

    /** Tablets get the onboarding with the alternative (landscape) layout. */
    fun useOnboardingL(): Boolean = deviceType.isTablet()

    companion object {
        private const val TABLET_MIN_WIDTH_DP = 600

        private lateinit var instance: App

        fun instance(): App = instance
    }
}
