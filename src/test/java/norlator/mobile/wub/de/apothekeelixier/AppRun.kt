package norlator.mobile.wub.de.apothekeelixier

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.google.android.gms.vision.CameraSource
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.ui.main.MainActivity
import norlator.mobile.wub.de.apothekeelixier.ui.main.MainActivityL
import norlator.mobile.wub.de.apothekeelixier.ui.start.StartActivity
import norlator.mobile.wub.de.apothekeelixier.utils.AppPreferences
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/** Runs the main looper while the app's background work (server calls, delays) goes on, until [done] gives something other than null or false (30 s at most); returns it. */
fun <T : Any> runUntil(done: () -> T?): T {
    val end = System.currentTimeMillis() + 30_000
    while (true) {
        // the device's clock moves on with the real one, so that layout passes, delayed messages and animations run
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        done()?.takeIf { it != false }?.let { return it }
        check(System.currentTimeMillis() < end) { "Timed out" }
        Thread.sleep(20)
    }
}

/**
 * The app as a person has it after its first start, whose first screen ran the drug data migration
 * (MigrationProgressDialogTest). While it is pending, each screen that a test opens runs it again, with a delayed start
 * that can reach into the next test.
 */
fun migrationRan() {
    AppPreferences(RuntimeEnvironment.getApplication()).migrationDone = true
}

/** Creates the activity through App and Dagger (the migration ran), lets [prepare] set the app's state, then starts and shows it. */
fun <T : Activity> launch(type: Class<T>, intent: Intent? = null, prepare: (T) -> Unit = {}): T {
    migrationRan()
    val controller = Robolectric.buildActivity(type, intent).create()
    prepare(controller.get())
    return controller.start().postCreate(null).resume().visible().get()
}

/** The texts shown under [view]. */
fun shownTexts(view: View?): List<String> = when (view) {
    is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
    is TextView -> if (view.isShown) listOf(view.text.toString()) else emptyList()
    else -> emptyList()
}

/** The shown dialog with [text], once it shows (the main screen's own prompts may show before or after it). */
fun shownDialog(text: String): Dialog =
    runUntil { ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && text in shownTexts(it.window!!.decorView) } }

/**
 * Waits until the main screen is shown as a person waits to see it: the drawer, which takes the content into its layout
 * once the pharmacy is loaded, and the screen that it restores (the home screen or the linked one, with its prompts).
 */
private fun <A : MainActivity> A.restored(): A = also {
    runUntil<Boolean> { navigationDrawer.drawer != null && supportFragmentManager.findFragmentById(R.id.mainViewFragmentsContainer) != null }
}

/** Shows [fragment] on the app's main screen (real App and Dagger graph), once that is shown; returns it with its view created. */
fun <F : Fragment> showOnMainScreen(fragment: F): F {
    val activity = launch(MainActivity::class.java).restored()
    activity.supportFragmentManager.beginTransaction().replace(R.id.mainViewFragmentsContainer, fragment).commitNow()
    return fragment
}

/** Starts the main screen as the app does (MainActivity.createIntent) and waits until it is shown. */
object MainScreen {

    /** Starts it with the pharmacy [customerNumber] chosen (the build's own pharmacy by default). */
    fun start(navigationId: String? = null, customerNumber: String = "1358845"): ActivityController<out MainActivity> {
        RuntimeEnvironment.getApplication().getSharedPreferences("pharmacy", 0).edit()
            .putString("customer_number", customerNumber).commit()
        // FileProvider keeps the folders it found first for the whole process: this test's device has folders of its own
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        val intent = MainActivity.createIntent(RuntimeEnvironment.getApplication(), navigationId, true)
        val type = if (App.instance().usesAlternativeLayout()) MainActivityL::class.java else MainActivity::class.java
        migrationRan()
        // as a person reaches it: the start screen loaded the pharmacy, which PharmacyManager keeps for the process, so
        // the drawer and the navigation answer from it in the order in which they ask (the drawer takes the content first)
        Robolectric.buildActivity(StartActivity::class.java).create().apply { get().pharmacyManager.loadPharmacy().blockingGet() }.destroy()
        return Robolectric.buildActivity(type, intent).setup().also { controller ->
            controller.get().restored()
        }
    }
}

/** The device's position (location on, permission granted) at [latitude], [longitude]. */
fun deviceAt(latitude: Double, longitude: Double) {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    val locations = shadowOf(app.getSystemService(LocationManager::class.java))
    locations.setLocationEnabled(true)
    locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).also {
        it.latitude = latitude
        it.longitude = longitude
        it.time = 1
    })
}

/** An app on the device that handles [action] for [scheme] (dialer, maps, e-mail). */
fun deviceHandles(action: String, scheme: String) {
    val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    val handler = ComponentName("other.app", "$action.$scheme")
    packages.addActivityIfNotPresent(handler)
    packages.addIntentFilterForActivity(handler, IntentFilter(action).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        addDataScheme(scheme)
    })
}

/** Points the device's camera at a picture of [text] as a [format] code (needs GraphicsMode NATIVE for its pixels). */
fun cameraSees(text: String, format: BarcodeFormat) {
    val matrix = if (format == BarcodeFormat.CODE_39) MultiFormatWriter().encode(text, format, 600, 200) else MultiFormatWriter().encode(text, format, 400, 400)
    val picture = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    for (x in 0 until matrix.width) for (y in 0 until matrix.height) picture.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
    val file = File.createTempFile("camera", ".png").apply { deleteOnExit() }
    file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
    System.setProperty(CameraSource.PICTURE_PROPERTY, file.path)
}

/** Brings up the surfaces of [activity]'s camera previews (Robolectric's device creates none). */
fun surfacesComeUp(activity: Activity) {
    fun surfaces(view: View): List<SurfaceView> = when (view) {
        is SurfaceView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { surfaces(view.getChildAt(it)) }
        else -> emptyList()
    }
    surfaces(activity.window.decorView).forEach { surface ->
        shadowOf(surface).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(surface.holder) }
    }
}
