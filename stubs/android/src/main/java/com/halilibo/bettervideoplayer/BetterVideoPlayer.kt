// Stand-in for the BetterVideoPlayer library (com.halilibo.bettervideoplayer), which no registry here serves.
package com.halilibo.bettervideoplayer

import android.content.Context
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.VideoView

/**
 * A video player on [VideoView]: a spinner while preparing or buffering, a control bar (play/pause and a seek
 * bar) shown and hidden by a tap, seeking by a horizontal swipe, and a [BetterVideoCallback] told of each state.
 */
class BetterVideoPlayer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val videoView = VideoView(context)
    private val loading = ProgressBar(context)
    private val playPause = ImageButton(context)
    private val seekBar = SeekBar(context)
    private val controls = LinearLayout(context)

    private var callback: BetterVideoCallback? = null
    private var autoPlay = false
    private var hideControlsOnPlay = false
    private var swipeGesturesEnabled = true
    private var prepared = false
    /** Where a horizontal swipe would seek to when the finger lifts, or null. */
    private var swipeTarget: Int? = null
    private var swipeStart = 0

    /** Whether the source is ready to play. */
    val isPrepared: Boolean get() = prepared

    private val progressUpdater = object : Runnable {
        override fun run() {
            seekBar.progress = videoView.currentPosition
            if (videoView.isPlaying) postDelayed(this, PROGRESS_INTERVAL_MS)
        }
    }

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            swipeStart = videoView.currentPosition
            swipeTarget = null
            return true
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            setControlsShown(controls.visibility != VISIBLE)
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (!swipeGesturesEnabled || !prepared || e1 == null || width == 0) return false
            val dx = e2.x - e1.x
            if (Math.abs(dx) < Math.abs(e2.y - e1.y)) return false
            val duration = videoView.duration
            val target = (swipeStart + dx / width * duration).toInt().coerceIn(0, duration)
            swipeTarget = target
            seekBar.progress = target
            return true
        }
    })

    init {
        setBackgroundColor(Color.BLACK)
        addView(videoView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        addView(loading, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        loading.visibility = GONE

        playPause.setImageResource(android.R.drawable.ic_media_play)
        playPause.setBackgroundColor(Color.TRANSPARENT)
        playPause.setOnClickListener { if (videoView.isPlaying) pause() else start() }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) videoView.seekTo(progress)
            }

            override fun onStartTrackingTouch(bar: SeekBar) {}

            override fun onStopTrackingTouch(bar: SeekBar) {}
        })
        controls.orientation = LinearLayout.HORIZONTAL
        controls.gravity = Gravity.CENTER_VERTICAL
        controls.setBackgroundColor(Color.argb(128, 0, 0, 0))
        controls.addView(playPause, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        controls.addView(seekBar, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(controls, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))

        videoView.setOnPreparedListener { player ->
            prepared = true
            loading.visibility = GONE
            seekBar.max = player.duration
            player.setOnBufferingUpdateListener { _, percent -> callback?.onBuffering(percent) }
            callback?.onPrepared(this)
            if (autoPlay) start()
        }
        videoView.setOnInfoListener { _, what, _ ->
            when (what) {
                MediaPlayer.MEDIA_INFO_BUFFERING_START -> loading.visibility = VISIBLE
                MediaPlayer.MEDIA_INFO_BUFFERING_END -> loading.visibility = GONE
            }
            false
        }
        videoView.setOnCompletionListener {
            playPause.setImageResource(android.R.drawable.ic_media_play)
            setControlsShown(true)
            callback?.onCompletion(this)
        }
        videoView.setOnErrorListener { _, what, extra ->
            loading.visibility = GONE
            callback?.onError(this, Exception("MediaPlayer error $what ($extra)"))
            true
        }
    }

    fun setCallback(callback: BetterVideoCallback) {
        this.callback = callback
    }

    /** Starts playing as soon as the source is prepared. */
    fun setAutoPlay(autoPlay: Boolean) {
        this.autoPlay = autoPlay
    }

    /** Hides the control bar whenever playback starts. */
    fun setHideControlsOnPlay(hide: Boolean) {
        hideControlsOnPlay = hide
    }

    /** Turns off seeking by a horizontal swipe. */
    fun disableSwipeGestures() {
        swipeGesturesEnabled = false
    }

    /** Prepares [source] for playing. */
    fun setSource(source: Uri) {
        prepared = false
        loading.visibility = VISIBLE
        callback?.onPreparing(this)
        videoView.setVideoURI(source)
    }

    fun start() {
        videoView.start()
        playPause.setImageResource(android.R.drawable.ic_media_pause)
        removeCallbacks(progressUpdater)
        post(progressUpdater)
        if (hideControlsOnPlay) setControlsShown(false)
        callback?.onStarted(this)
    }

    fun pause() {
        videoView.pause()
        playPause.setImageResource(android.R.drawable.ic_media_play)
        removeCallbacks(progressUpdater)
        callback?.onPaused(this)
    }

    /** Stops playback and drops the source; a new [setSource] makes the player usable again. */
    fun reset() {
        removeCallbacks(progressUpdater)
        videoView.stopPlayback()
        prepared = false
        seekBar.progress = 0
        playPause.setImageResource(android.R.drawable.ic_media_play)
    }

    /** Stops playback and frees the media player. */
    fun release() {
        removeCallbacks(progressUpdater)
        videoView.stopPlayback()
        prepared = false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        gestures.onTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            swipeTarget?.let { videoView.seekTo(it) }
            swipeTarget = null
        }
        return true
    }

    private fun setControlsShown(shown: Boolean) {
        val wasShown = controls.visibility == VISIBLE
        controls.visibility = if (shown) VISIBLE else GONE
        if (shown != wasShown) callback?.onToggleControls(this, shown)
    }

    private companion object {
        const val PROGRESS_INTERVAL_MS = 500L
    }
}
