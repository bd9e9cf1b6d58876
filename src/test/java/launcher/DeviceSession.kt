package launcher

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.Gravity
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The device's part of the start command: starts the app's launcher activity on Robolectric's phone-sized device,
 * follows the activities that the app starts, and carries out the steps of the system property "steps"
 * (separated by ";"): tap:TEXT, tap:#view_id, type:#view_id=TEXT, back, menu:TITLE, drawer:TEXT. After each step it
 * prints the current activity and the texts on screen and writes a PNG of the screen to the folder "screens".
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DeviceSession {

    private val app get() = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val surfaced = HashSet<SurfaceView>()
    private val current: Activity? get() = stack.lastOrNull()?.get()
    private val screens = File(System.getProperty("screens", "screens")).apply { mkdirs() }

    @Test
    fun run() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.resolveActivity(launcher, 0) ?: error("no launcher activity in the manifest")
        start(launcher.setClassName(app, info.activityInfo.name))
        settle()
        report(0, "start")
        System.getProperty("steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }
            .forEachIndexed { index, step ->
                perform(step)
                report(index + 1, step)
            }
    }

    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent) {
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        stack.add(Robolectric.buildActivity(type, intent).setup())
    }

    /**
     * Runs the main looper and follows started and finished activities until the screen is still: the same activity
     * and texts for [STILL_MS] (background work such as server calls posts its results meanwhile), [MAX_WAIT_MS] at most.
     */
    private fun settle() {
        var last = ""
        var stillSince = System.currentTimeMillis()
        val end = stillSince + MAX_WAIT_MS
        while (System.currentTimeMillis() < end) {
            // the device's clock keeps pace with the real one, so that animations (the drawer sliding) end
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            // a frame's scrolling step, which the drawer's slide and scrim go on with (Robolectric draws no frames)
            all(current?.window?.decorView).filterIsInstance<DrawerLayout>().forEach { it.computeScroll() }
            // the camera previews' surfaces come up once (Robolectric's device creates none)
            all(current?.window?.decorView).filterIsInstance<SurfaceView>().filter { surfaced.add(it) }
                .forEach { surface -> shadowOf(surface).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(surface.holder) } }
            // Robolectric hands out the intent started last first: reversed, the last of startActivities ends on top
            val started = generateSequence { shadowOf(app).nextStartedActivity }.toList().asReversed()
            val finished = stack.filter { it.get().isFinishing }
            finished.forEach { it.pause().stop().destroy() }
            stack.removeAll(finished)
            started.forEach { intent ->
                if (intent.component?.packageName == app.packageName) start(intent)
                else println("  intent for another app: $intent ${intent.dataString ?: ""}")
            }
            val now = current?.javaClass?.name + texts().joinToString("|")
            if (now != last || started.isNotEmpty() || finished.isNotEmpty()) {
                last = now
                stillSince = System.currentTimeMillis()
            } else if (System.currentTimeMillis() - stillSince >= STILL_MS) {
                return
            }
            Thread.sleep(50)
        }
    }

    private fun dialogRoots(): List<View> = ShadowDialog.getShownDialogs().filter { it.isShowing }
        .mapNotNull { (it as Dialog).window?.decorView }

    private fun roots(): List<View> = dialogRoots().reversed() + listOfNotNull(current?.window?.decorView)

    private fun perform(step: String) {
        val action = step.substringBefore(':')
        val argument = step.substringAfter(':', "")
        when (action) {
            "tap" -> click(find(argument) ?: error("nothing to tap: $argument"))
            "type" -> (find(argument.substringBefore('=')) as? EditText ?: error("no field: $argument"))
                .setText(argument.substringAfter('='))
            "back" -> dialogRoots().lastOrNull()?.let { ShadowDialog.getShownDialogs().last().dismiss() }
                ?: current?.onBackPressed()
            "menu" -> {
                val activity = current ?: error("no activity")
                val menu = shadowOf(activity).optionsMenu ?: error("no options menu")
                val item = (0 until menu.size()).map { menu.getItem(it) }.firstOrNull { it.title?.toString() == argument }
                    ?: error("no menu item: $argument")
                activity.onOptionsItemSelected(item)
            }
            "drawer" -> {
                all(current?.window?.decorView).filterIsInstance<DrawerLayout>().firstOrNull()?.openDrawer(Gravity.START, false)
                settle()
                click(find(argument) ?: error("no drawer item: $argument"))
            }
            else -> error("unknown step: $step")
        }
        settle()
    }

    private fun click(view: View) {
        var target: View? = view
        while (target != null && !target.isClickable) target = target.parent as? View
        (target ?: view).performClick()
    }

    private fun find(query: String): View? = roots().firstNotNullOfOrNull { root ->
        if (query.startsWith("#")) {
            val id = app.resources.getIdentifier(query.substring(1), "id", app.packageName)
            if (id == 0) null else root.findViewById<View>(id)
        } else {
            all(root).firstOrNull { it.isShown && (it as? TextView)?.text?.toString() == query || it.contentDescription == query }
        }
    }

    private fun all(view: View?): List<View> = when (view) {
        null -> emptyList()
        is ViewGroup -> listOf(view) + (0 until view.childCount).flatMap { all(view.getChildAt(it)) }
        else -> listOf(view)
    }

    private fun texts(): List<String> = roots().flatMap { root ->
        all(root).filterIsInstance<TextView>().filter { it.isShown && it.text.isNotBlank() }
            .map { it.text.toString().replace('\n', ' ') }
    }

    private fun report(index: Int, step: String) {
        val activity = current
        println("== step $index: $step -> ${activity?.javaClass?.simpleName ?: "(no activity)"}")
        texts().forEach { println("  $it") }
        val decor = activity?.window?.decorView ?: return
        if (decor.width == 0 || decor.height == 0) return
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        dialogRoots().forEach { dialog ->
            val location = IntArray(2).also { dialog.getLocationOnScreen(it) }
            canvas.save()
            canvas.translate(location[0].toFloat(), location[1].toFloat())
            dialog.draw(canvas)
            canvas.restore()
        }
        val file = File(screens, "step-$index.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  screen: ${file.path}")
    }

    private companion object {
        const val STILL_MS = 2500L
        const val MAX_WAIT_MS = 20000L
    }
}
