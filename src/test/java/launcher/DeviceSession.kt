package launcher

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.hardware.fingerprint.FingerprintManager
import android.os.Bundle
import android.os.SystemClock
import android.provider.MediaStore
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.text.Html
import android.view.Gravity
import android.view.SurfaceView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AdapterViewFlipper
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TextView
import android.widget.TimePicker
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.slidingpanelayout.widget.SlidingPaneLayout
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IExpandable
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import norlator.mobile.wub.de.apothekeelixier.deviceAt
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

/**
 * The device's part of the start command: starts the app's launcher activity on Robolectric's phone-sized device,
 * follows the activities that the app starts, and carries out the steps of the system property "steps"
 * (separated by ";"): tap:TEXT, tap:#view_id, tap:@X,Y, doubletap, type:#view_id=TEXT, back, menu:TITLE, drawer:TEXT, allow, deny,
 * wait:DURATION, home, resume, fingerprint:enrol|touch|wrong, draw:#view_id=CELLS, pick:NAME, date:YYYY-MM-DD, time:HH:MM,
 * say:TEXT. After each step it prints the current activity and the texts on screen and writes a PNG of the screen to the
 * folder "screens"; only the current activity and its own dialogs are on screen. The property "link" starts the app
 * from a VIEW intent of that URI instead of the launcher; "qualifiers" adds Robolectric's qualifiers to the
 * phone-sized device (a tablet, night mode); "location" (LAT,LON) gives the device that position.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// the app's threeten clock (Instant.now(), LocalDate.now()) reads the device's clock, which the wait: step moves
@Config(qualifiers = "w360dp-h640dp-xhdpi", instrumentedPackages = ["org.threeten.bp"])
class DeviceSession {

    private val app get() = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val surfaced = HashSet<SurfaceView>()
    private val services = HashMap<String, ServiceController<out Service>>()
    private val current: Activity? get() = stack.lastOrNull()?.get()
    private val screens = File(System.getProperty("screens", "screens")).apply { mkdirs() }
    private val answered = ArrayList<ShadowActivity.PermissionsRequest>()
    private var outside: Pair<Activity, Intent>? = null
    /** Each activity of the app started for a result: the activity that started it, and its request. */
    private val callers = HashMap<Activity, Pair<Activity, Intent>>()
    /** The activity in front, which starts others and gets their results (one that is finishing has gone). */
    private val front: Activity? get() = stack.lastOrNull { !it.get().isFinishing }?.get()

    @Test
    fun run() {
        System.getProperty("qualifiers", "").takeIf { it.isNotEmpty() }?.let { qualifiers ->
            RuntimeEnvironment.setQualifiers("+$qualifiers")
            // the smallest width (phone or tablet) follows the size given
            if (!Regex("(^|-)sw\\d+dp").containsMatchIn(qualifiers)) with(app.resources.configuration) {
                RuntimeEnvironment.setQualifiers("+sw${minOf(screenWidthDp, screenHeightDp)}dp")
            }
        }
        // the device's position: its location provider reports it once the app has the permission that it asks for
        System.getProperty("location", "").takeIf { it.isNotEmpty() }?.split(',')?.let { (latitude, longitude) ->
            deviceAt(latitude.trim().toDouble(), longitude.trim().toDouble())
            shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        // alarms fire when the device's clock passes their time
        ShadowAlarmManager.setAutoSchedule(true)
        // the device's clock shows the time of day (Robolectric's starts in 1970); its elapsed time runs with it
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        // the device's speech recognizer, which hears what the step say: speaks
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "device.speech"; name = "device.speech.Recognizer" } })
        // every audio file plays for half a second
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        val link = System.getProperty("link", "")
        val launcher = if (link.isEmpty()) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        else Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.packageName)
        val info = app.packageManager.resolveActivity(launcher, 0) ?: error("no activity in the manifest for $launcher")
        start(launcher.setClassName(app, info.activityInfo.name))
        settle()
        report(0, "start")
        System.getProperty("steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }
            .forEachIndexed { index, step ->
                perform(step)
                report(index + 1, step)
            }
    }

    /**
     * The new activity comes on top: the one below pauses first, and stops once the new one covers it (a translucent
     * one lets it show through: it stays paused).
     */
    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent) {
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val below = stack.lastOrNull()
        below?.takeIf { isAt(it.get(), Lifecycle.State.RESUMED) }?.pause()
        val top = Robolectric.buildActivity(type, intent).setup().also { stack.add(it) }
        val translucent = top.get().theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowIsTranslucent)).getBoolean(0, false)
        below?.takeIf { !translucent && isAt(it.get(), Lifecycle.State.STARTED) }?.stop()
    }

    /** Starts the activity of [intent]; when [forResult] holds it, its result goes back to the activity in front now. */
    private fun startFor(intent: Intent, forResult: List<Intent>) {
        val caller = front
        start(intent)
        if (caller != null && forResult.any { it.filterEquals(intent) }) callers[current!!] = caller to intent
    }

    /** A finished activity that was started for a result hands its result to the activity that started it. */
    private fun returnResult(activity: Activity) {
        val (caller, request) = callers.remove(activity) ?: return
        shadowOf(caller).receiveResult(request, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
    }

    /**
     * The camera app: it answers a photo request (ACTION_IMAGE_CAPTURE) by writing the picture of the property "camera"
     * to the request's EXTRA_OUTPUT; false for other requests, or without that picture.
     */
    private fun takePhoto(intent: Intent): Boolean {
        val picture = File(System.getProperty("camera", "")).takeIf { intent.action == MediaStore.ACTION_IMAGE_CAPTURE && it.isFile }
            ?: return false
        // only the stream is closed: Robolectric closes a ParcelFileDescriptor only with java.io opened to it (--add-opens)
        FileOutputStream(app.contentResolver.openFileDescriptor(intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!, "w")!!.fileDescriptor)
            .use { picture.inputStream().copyTo(it) }
        shadowOf(front!!).receiveResult(intent, Activity.RESULT_OK, Intent())
        return true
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
            // a frame's scrolling step, which the drawer's (and a tablet's side panel's) slide goes on with (Robolectric draws no frames)
            all(current?.window?.decorView).filter { it is DrawerLayout || it is SlidingPaneLayout }.forEach { it.computeScroll() }
            // the camera previews' surfaces come up once (Robolectric's device creates none)
            all(current?.window?.decorView).filterIsInstance<SurfaceView>().filter { surfaced.add(it) }
                .forEach { surface -> shadowOf(surface).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(surface.holder) } }
            runServices()
            // Robolectric's window stays GONE for its views: the kiosk's gallery flippers run as in a shown window
            all(current?.window?.decorView).filterIsInstance<AdapterViewFlipper>().filter { it.windowVisibility != View.VISIBLE }
                .forEach { it.dispatchWindowVisibilityChanged(View.VISIBLE) }
            // Robolectric hands out the intent started last first: reversed, the last of startActivities ends on top
            val started = generateSequence { shadowOf(app).nextStartedActivity }.toList().asReversed()
            val forResult = generateSequence { shadowOf(app).nextStartedActivityForResult }.filter { it.requestCode >= 0 }.map { it.intent }.toList()
            val finished = stack.filter { it.get().isFinishing }
            started.forEach { intent ->
                if (intent.component?.packageName == app.packageName) startFor(intent, forResult)
                else if (!takePhoto(intent)) println("  intent for another app: $intent ${intent.dataString ?: ""}").also { outside = current!! to intent }
            }
            finished.forEach { controller ->
                if (isAt(controller.get(), Lifecycle.State.RESUMED)) controller.pause()
                if (isAt(controller.get(), Lifecycle.State.STARTED)) controller.stop()
                controller.destroy()
            }
            stack.removeAll(finished)
            // the activity shown again once those above it have finished comes back to the front
            stack.lastOrNull()?.takeIf { finished.isNotEmpty() && !isAt(it.get(), Lifecycle.State.RESUMED) }
                ?.apply { if (!isAt(get(), Lifecycle.State.STARTED)) restart() }?.resume()
            finished.forEach { returnResult(it.get()) }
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

    /**
     * The services that the app starts run as on a device: the reminder alarm's each time; the kiosk's audio service
     * gets each start command, and ends when stopped.
     */
    @Suppress("UNCHECKED_CAST")
    private fun runServices() {
        val name = "norlator.mobile.wub.de.apothekeelixier.modules.norlator.NorlatorAudioService"
        generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
            val type = Class.forName(intent.component!!.className) as Class<Service>
            if (type.name == name) services.getOrPut(name) { Robolectric.buildService(type, intent).create() }.get().onStartCommand(intent, 0, 1)
            else Robolectric.buildService(type, intent).create().startCommand(0, 1)
        }
        services[name]?.takeIf { shadowOf(it.get()).isStoppedBySelf || generateSequence { shadowOf(app).nextStoppedService }.any() }
            ?.let { services.remove(name)?.destroy() }
    }

    /** The shown dialogs of the current activity (those of the activities that it covers are not on screen). */
    private fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { dialog ->
        dialog.isShowing && generateSequence(dialog.context) { (it as? ContextWrapper)?.baseContext }.firstOrNull { it is Activity } === current
    }

    private fun dialogRoots(): List<View> = dialogs().mapNotNull { it.window?.decorView }

    private fun roots(): List<View> = dialogRoots().reversed() + listOfNotNull(current?.window?.decorView)

    private fun perform(step: String) {
        val action = step.substringBefore(':')
        val argument = step.substringAfter(':', "")
        when (action) {
            // @X,Y: the screen touched at that place, in dp from the top left (through the window on top, as in the PNG)
            "tap" -> if (argument.startsWith("@")) {
                val (x, y) = argument.drop(1).split(',').map { it.trim().toFloat() * app.resources.displayMetrics.density }
                val root = roots().first()
                val location = IntArray(2).also { root.getLocationOnScreen(it) }
                tapAt(root, x - location[0], y - location[1])
            } else click(find(argument) ?: error("nothing to tap: $argument"))
            // two quick taps on the middle of the screen, as the activity sees them
            "doubletap" -> listOf(0L, 10L, 100L, 110L).forEachIndexed { index, delay ->
                val time = SystemClock.uptimeMillis() + delay
                val down = index % 2 == 0
                current!!.dispatchTouchEvent(MotionEvent.obtain(time, time, if (down) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_UP, current!!.window.decorView.width / 2f, current!!.window.decorView.height / 2f, 0))
            }
            // a finger drawn across the view's 3 x 3 grid, through the cells given (0 to 8, row by row)
            "draw" -> {
                val view = find(argument.substringBefore('=')) ?: error("nothing to draw on: $argument")
                val cells = argument.substringAfter('=').split(',').map { it.trim().toInt() }
                cells.forEachIndexed { index, cell ->
                    val action = when (index) {
                        0 -> MotionEvent.ACTION_DOWN
                        cells.size - 1 -> MotionEvent.ACTION_UP
                        else -> MotionEvent.ACTION_MOVE
                    }
                    touch(view, action, view.width * (cell % 3 * 2 + 1) / 6f, view.height * (cell / 3 * 2 + 1) / 6f)
                }
            }
            // the other app (a document picker) hands back the file NAME of the device's documents folder
            "pick" -> {
                val (activity, request) = outside ?: error("no other app to answer")
                val file = File(screens.parentFile, "documents/$argument").apply { parentFile.mkdirs() }
                val uri = Uri.fromFile(file)
                shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { file.outputStream() }
                shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
                outside = null
                shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
            }
            // the field takes the focus first, as when the finger taps it
            "type" -> (all(find(argument.substringBefore('='))).firstOrNull { it is EditText } as? EditText ?: error("no field: $argument"))
                .apply { requestFocus() }.setText(argument.substringAfter('='))
            "back" -> dialogs().lastOrNull()?.dismiss() ?: current?.onBackPressed()
            "menu" -> {
                val activity = current ?: error("no activity")
                // the options menu, else the menu that a screen puts on its toolbar itself
                val toolbar = all(activity.window.decorView).filterIsInstance<androidx.appcompat.widget.Toolbar>().firstOrNull()
                val menu = shadowOf(activity).optionsMenu ?: toolbar?.menu ?: error("no options menu")
                val item = (0 until menu.size()).map { menu.getItem(it) }.firstOrNull { it.title?.toString() == argument }
                    ?: error("no menu item: $argument")
                if (menu === toolbar?.menu) menu.performIdentifierAction(item.itemId, 0) else activity.onOptionsItemSelected(item)
            }
            "drawer" -> {
                all(current?.window?.decorView).filterIsInstance<DrawerLayout>().firstOrNull()?.openDrawer(Gravity.START, false)
                // a tablet's side panel (the crossfader's pane) opens as the toolbar's menu button opens it
                all(current?.window?.decorView).filterIsInstance<SlidingPaneLayout>().firstOrNull()?.openPane()
                settle()
                click(drawerEntry(argument) ?: error("no drawer item: $argument"))
            }
            "allow", "deny" -> {
                val (activity, request) = stack.asReversed().map { it.get() }.firstNotNullOfOrNull { activity ->
                    shadowOf(activity).lastRequestedPermission?.takeIf { it !in answered }?.let { activity to it }
                } ?: error("no permission request")
                answered.add(request)
                val permissions = request.requestedPermissions
                if (action == "allow") shadowOf(app).grantPermissions(*permissions) else shadowOf(app).denyPermissions(*permissions)
                val result = if (action == "allow") PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { result })
            }
            "wait" -> waitFor(when (argument.last()) {
                'd' -> TimeUnit.DAYS
                'h' -> TimeUnit.HOURS
                'm' -> TimeUnit.MINUTES
                else -> TimeUnit.SECONDS
            }.toMillis(argument.dropLast(1).toLong()))
            // leaving the app (the home button) and coming back to it
            "home" -> stack.asReversed().filter { isAt(it.get(), Lifecycle.State.STARTED) }.forEach { it.pause().stop() }
            "resume" -> stack.last().restart().resume()
            // the fingerprint sensor: a finger enrolled, then a touch of it or of another finger
            "fingerprint" -> with(Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java))) {
                when (argument) {
                    "enrol", "sensor" -> {
                        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
                        setIsHardwareDetected(true)
                        setDefaultFingerprints(if (argument == "enrol") 1 else 0)
                    }
                    "touch" -> authenticationSucceeds()
                    else -> authenticationFails()
                }
            }
            // the shown date or time picker is set to the day or time given, and its OK button pressed
            "date", "time" -> {
                val root = dialogRoots().lastOrNull() ?: error("no picker shown")
                val numbers = argument.split('-', ':').map { it.toInt() }
                if (action == "date") (all(root).filterIsInstance<DatePicker>().firstOrNull() ?: error("no date picker"))
                    .updateDate(numbers[0], numbers[1] - 1, numbers[2])
                else (all(root).filterIsInstance<TimePicker>().firstOrNull() ?: error("no time picker"))
                    .apply { hour = numbers[0]; minute = numbers[1] }
                click(root.findViewById(android.R.id.button1))
            }
            // the device's speech recognizer hears TEXT and hands it to its listener as the result
            "say" -> shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer() ?: error("no speech recognizer")).apply {
                triggerOnEndOfSpeech()
                triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(argument)) })
            }
            else -> error("unknown step: $step")
        }
        settle()
    }

    /**
     * The device's clock moves on by [millis]: each alarm due meanwhile goes off at its time, and the services that it
     * starts run and finish their work before the clock moves on, so that the next alarm that they set, which may fall
     * within the wait, goes off in turn.
     */
    private fun waitFor(millis: Long) {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val end = SystemClock.elapsedRealtime() + millis
        while (true) {
            val due = alarms.peekNextScheduledAlarm()?.triggerAtTime?.takeIf { it <= end } ?: break
            ShadowLooper.idleMainLooper((due - SystemClock.elapsedRealtime()).coerceAtLeast(0), TimeUnit.MILLISECONDS)
            settle()
        }
        ShadowLooper.idleMainLooper((end - SystemClock.elapsedRealtime()).coerceAtLeast(0), TimeUnit.MILLISECONDS)
    }

    /**
     * The drawer's entry that shows [text]: its list is scrolled through, and a collapsed section is opened (tapped)
     * when the entry is not among the ones shown.
     */
    private fun drawerEntry(text: String, opened: Set<Long> = emptySet()): View? {
        val listId = app.resources.getIdentifier("material_drawer_recycler_view", "id", app.packageName)
        val list = all(current?.window?.decorView).filterIsInstance<RecyclerView>().firstOrNull { it.id == listId && it.isShown }
            ?: return find(text)
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as FastAdapter<*>
        var position = 0
        val collapsed = ArrayList<Int>()
        while (position < adapter.itemCount) {
            val row = row(list, position)
            if (row != null && all(row).any { (it as? TextView)?.text?.toString() == text }) return row
            val item = adapter.getItem(position)
            if (item is IExpandable<*, *> && !item.isExpanded && !item.subItems.isNullOrEmpty() && item.identifier !in opened) {
                collapsed.add(position)
            }
            position++
        }
        val section = collapsed.firstOrNull() ?: return null
        click(row(list, section) ?: return null)
        settle()
        return drawerEntry(text, opened + adapter.getItem(section).identifier)
    }

    /** The row at [position] of the list, scrolled into view and laid out at once (Robolectric draws no frames). */
    private fun row(list: RecyclerView, position: Int): View? {
        list.scrollToPosition(position)
        list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(list.height, View.MeasureSpec.EXACTLY))
        list.layout(list.left, list.top, list.right, list.bottom)
        return list.findViewHolderForAdapterPosition(position)?.itemView
    }

    private fun isAt(activity: Activity, state: Lifecycle.State) =
        (activity as? LifecycleOwner)?.lifecycle?.currentState?.isAtLeast(state) ?: true

    private fun touch(view: View, action: Int, x: Float, y: Float): Boolean {
        val time = SystemClock.uptimeMillis()
        return view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
    }

    /**
     * A tap as on the device: the view is scrolled into sight, and its window's root is touched at the middle of the
     * view's place, so that the view on top there takes the touch.
     */
    private fun click(view: View) {
        view.requestRectangleOnScreen(Rect(0, 0, view.width, view.height), true)
        // a frame passes: the layout that the scroll asks for (an app bar collapsing above the form) moves the view
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        val place = IntArray(2).also { view.getLocationInWindow(it) }
        tapAt(view.rootView, place[0] + view.width / 2f, place[1] + view.height / 2f)
    }

    private fun tapAt(root: View, x: Float, y: Float) =
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { touch(root, it, x, y) }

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
            .map { it.text.toString().replace('\n', ' ') } +
            // the text of the HTML that each web view was given (Robolectric's device draws no web page)
            all(root).filterIsInstance<WebView>().filter { it.isShown }
                .mapNotNull { shadowOf(it).lastLoadDataWithBaseURL?.data ?: shadowOf(it).lastLoadData?.data }
                .flatMap { html -> Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).lines().filter { it.isNotBlank() } }
    }

    private fun report(index: Int, step: String) {
        val activity = current
        println("== step $index: $step -> ${activity?.javaClass?.simpleName ?: "(no activity)"}")
        texts().forEach { println("  $it") }
        // the toasts shown since the last step (a toast of the app's own layout shows the texts of its view)
        shadowOf(app).shownToasts.forEach { toast ->
            println("  toast: " + (toast.view?.let { view -> all(view).filterIsInstance<TextView>().joinToString(" ") { it.text } }
                ?: ReflectionHelpers.getField<String>(Shadow.extract(toast), "text")))
        }
        ShadowToast.reset()
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.forEach { notification ->
            println("  notification: " + listOfNotNull(notification.extras.getCharSequence(Notification.EXTRA_TITLE))
                .plus(notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).orEmpty()).joinToString(" | "))
        }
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
