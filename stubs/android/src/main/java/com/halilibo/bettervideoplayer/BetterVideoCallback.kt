// Stand-in for the BetterVideoPlayer library (com.halilibo.bettervideoplayer), which no registry here serves.
package com.halilibo.bettervideoplayer

/** Told of the states of a [BetterVideoPlayer]. */
interface BetterVideoCallback {
    fun onStarted(player: BetterVideoPlayer?)

    fun onPaused(player: BetterVideoPlayer?)

    fun onPreparing(player: BetterVideoPlayer?)

    fun onPrepared(player: BetterVideoPlayer?)

    /** [percent] of the stream is loaded. */
    fun onBuffering(percent: Int)

    fun onError(player: BetterVideoPlayer?, e: Exception?)

    fun onCompletion(player: BetterVideoPlayer?)

    fun onToggleControls(player: BetterVideoPlayer?, isShowing: Boolean)
}
