/*
 * Plays one video full-screen from a URL taken from the launching intent, with this activity as
 * the BetterVideoPlayer callback. onCreate hides the system bars and calls setupPlayer, which
 * subclasses may override. setupPlayer turns on autoplay before setting the source. The player is
 * paused in onPause, restarted in onResume if already prepared, and released in onDestroy. A
 * playback error opens a retry dialog; the way to dismiss it is kept in a Disposable so that a
 * later error or onDestroy can close it.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.arvideo

import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.annotation.StringRes
import com.halilibo.bettervideoplayer.BetterVideoCallback
import com.halilibo.bettervideoplayer.BetterVideoPlayer
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseActivity
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentHelper
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import norlator.mobile.wub.de.apothekeelixier.utils.dialog.styledAlertDialog
import norlator.mobile.wub.de.apothekeelixier.commons.extra
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import mobile.wub.de.SertuernerApothekeEverswinkel.R

open class ArVideoActivity : BaseActivity(R.layout.activity_ar_video), BetterVideoCallback {

    init {
        // This runs at construction, so the flag is already set before any lifecycle method is
        // called.
        setForceOrientation(false)
    }

    /**
     * The view lookup is deferred to first access; in this class that is setupPlayer, after
     * super.onCreate.
     */
    val player: BetterVideoPlayer by lazy { findViewById<BetterVideoPlayer>(R.id.player_view) }

    /**
     * Subclasses may override this. Both setupPlayer and the retry button parse it into the source
     * Uri.
     */
    open val videoUrl: String? by extra(VIDEO_URL_KEY)

    /**
     * Starts out disposed, so calling dispose() in onDestroy or showErrorDialog does nothing
     * before any dialog has been shown.
     */
    private var disposable: Disposable = Disposables.disposed()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        FragmentHelper.applyTransition(this)

        // Lays content out behind the status and navigation bars and hides both; with sticky
        // immersive mode a swipe shows them only briefly.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

        setupPlayer()
    }

    public override fun onResume() {
        super.onResume()
        // Before the player is prepared, autoplay starts playback, so here only an
        // already-prepared player is restarted.
        if (player.isPrepared) player.start()
    }

    public override fun onPause() {
        player.pause()
        super.onPause()
    }

    override fun onDestroy() {
        // Dismisses any error dialog that is still open before the player is released.
        disposable.dispose()
        player.release()
        super.onDestroy()
    }

    override fun onToggleControls(player: BetterVideoPlayer?, isShowing: Boolean) {}

    override fun onPreparing(player: BetterVideoPlayer?) {}

    override fun onPrepared(player: BetterVideoPlayer?) {}

    override fun onBuffering(percent: Int) {}

    override fun onError(player: BetterVideoPlayer?, e: Exception?) {
        AppLog.e(null, "Error ${e!!.message}")
        // Shown for every error, so repeated errors each go through showErrorDialog.
        showErrorDialog(R.string.error_video_playback)
    }

    override fun onCompletion(player: BetterVideoPlayer?) {}

    override fun onStarted(player: BetterVideoPlayer?) {}

    override fun onPaused(player: BetterVideoPlayer?) {}

    protected open fun setupPlayer() {
        with(player) {
            disableSwipeGestures()
            setCallback(this@ArVideoActivity)
            setHideControlsOnPlay(true)
            setAutoPlay(true)
            setSource(Uri.parse(videoUrl))
        }
    }

    private fun showErrorDialog(@StringRes messageId: Int) {
        // Dismisses a dialog left from an earlier error, so at most one is open.
        disposable.dispose()

        val dialog = styledAlertDialog()
                .apply {
                    setCancelable(false)
                    setMessage(messageId)
                    setPositiveButton(R.string.button_yes, DialogInterface.OnClickListener { dialog, _ ->
                        // Retry
                        player.reset()
                        player.setSource(Uri.parse(videoUrl))

                        dialog.dismiss()
                    })
                    setNegativeButton(R.string.button_no, DialogInterface.OnClickListener { dialog, _ ->
                        // Go back
                        onBackPressed()

                        dialog.dismiss()
                    })
                }
                .create()
        themer.tintDialogs(dialog)
        dialog.show()

        // Keeps the dismiss action so the next error or onDestroy can close this dialog.
        disposable = Disposables.fromAction { dialog.dismiss() }
    }

    override fun finish() {
        super.finish()

        // Runs after super.finish(), as the same helper does in onCreate.
        FragmentHelper.applyTransition(this)
    }

    companion object {

        /**
         * The intent extra key under which launchers pass the video URL.
         */
        val VIDEO_URL_KEY = "EXTRA_VIDEO_URL"

    }
}
