/*
 * A Service that plays one audio file at a time with MediaPlayer, driven by Intents that carry a
 * play or stop action. The playback state lives in a companion BehaviorSubject, so it outlives
 * each service instance and can be read without binding. play and release push every change into
 * it. audioEvents turns the states into events. Take a file a that has played. Playing b emits
 * release's (null, false), then (b, true). The first maps to (a, false) and is dropped as a repeat
 * of a's stop; the second becomes (b, true).
 */
package norlator.mobile.wub.de.apothekeelixier.modules.norlator

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.media.MediaPlayer
import android.os.Binder
import android.os.IBinder
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import norlator.mobile.wub.de.apothekeelixier.ui.commons.AudioEvent
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog

/** Plays the audio files of an open issue (files of the unpacked issue), one at a time. */
class NorlatorAudioService : Service() {

    /** What is played: the file, or none. */
    data class PlaybackState(val path: String?, val isPlaying: Boolean)

    /**
     * The service has no public playback methods, so a bound client only gets the instance.
     * Playback is driven by start commands.
     */
    inner class LocalBinder : Binder() {
        val service: NorlatorAudioService get() = this@NorlatorAudioService
    }

    /**
     * Null when nothing is loaded; only play and release set it.
     */
    private var player: MediaPlayer? = null

    override fun onBind(intent: Intent?): IBinder = LocalBinder()

    /**
     * A null intent or an unknown action does nothing, and PLAY without a path is ignored.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_PLAY -> intent.getStringExtra(EXTRA_PATH)?.let { play(it) }
            ACTION_STOP -> stopSelf()
        }
        // If the system kills the process, the service is not recreated, so playback does not
        // resume.
        return START_NOT_STICKY
    }

    private fun play(path: String) {
        // Ends any earlier file first, so only one file plays. This also emits a stopped state
        // before the new start.
        release()
        try {
            player = MediaPlayer()
            player?.apply {
                setDataSource(path)
                // When the file ends, the whole service stops. onDestroy then calls release, which
                // emits the stopped state.
                setOnCompletionListener { stopSelf() }
                // prepare is synchronous, so the file is loaded before start is called.
                prepare()
                start()
            }
            state.onNext(PlaybackState(path, true))
        } catch (e: Exception) {
            AppLog.e(this, "Could not play $path", e)
            release()
        }
    }

    private fun release() {
        player?.release()
        player = null
        // Emits a stopped state even when there was no player, for example on the first play.
        state.onNext(PlaybackState(null, false))
    }

    override fun onDestroy() {
        release()
        super.onDestroy()
    }

    companion object {
        private const val ACTION_PLAY = "norlator.audio.PLAY"
        private const val ACTION_STOP = "norlator.audio.STOP"
        private const val EXTRA_PATH = "path"

        /**
         * Static, so stopPlayback can read the state without a running service.
         */
        private val state = BehaviorSubject.createDefault(PlaybackState(null, false))

        /** Each start and stop of a file, as an [AudioEvent] (a stop names the file that was playing). */
        @JvmStatic
        fun audioEvents(): Observable<AudioEvent> =
            state.skip(1).scan(AudioEvent("", false)) { last, now -> AudioEvent(now.path ?: last.path, now.isPlaying) }
                .skip(1).distinctUntilChanged()

        /** The playback state, the current one first. */
        @JvmStatic
        fun playbackState(): Observable<PlaybackState> = state.hide()

        /**
         * Starts the service if it is not running and hands it the path to play.
         */
        @JvmStatic
        fun play(context: Context, path: String) {
            context.startService(Intent(context, NorlatorAudioService::class.java).setAction(ACTION_PLAY).putExtra(EXTRA_PATH, path))
        }

        @JvmStatic
        fun stopPlayback(context: Context) {
            // Sends STOP only while something is playing, so an idle service is never started just
            // to be stopped.
            if (state.value?.isPlaying == true) {
                context.startService(Intent(context, NorlatorAudioService::class.java).setAction(ACTION_STOP))
            }
        }

        /** Releases a binding (if any) and ends the service with its playback. */
        @JvmStatic
        fun unbind(context: Context, connection: ServiceConnection?) {
            // A service still bound with BIND_AUTO_CREATE is not destroyed by stopService alone.
            // That is why the binding is released first.
            connection?.let { context.unbindService(it) }
            // onDestroy then releases the player and emits the stopped state.
            context.stopService(Intent(context, NorlatorAudioService::class.java))
        }
    }
}
