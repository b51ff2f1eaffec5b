/*
 * Declares what a playback backend offers: its PlayerState, attaching an AWT Canvas surface,
 * opening a PlaybackRequest, relative and absolute seeks, going live, and volume, display-mode and
 * track control.
 */
package uk.co.belvalin.desktop.player

import java.awt.Canvas

interface MediaPlayerEngine {
    val state: PlayerState
    fun attachSurface(canvas: Canvas)
    fun detachSurface(canvas: Canvas)
    fun open(request: PlaybackRequest)
    fun play()
    fun pause()
    fun seekBy(deltaMs: Long)
    fun seekTo(positionMs: Long)
    fun goLive()
    fun stop()
    fun setVolume(volume: Float)
    fun setVideoDisplayMode(mode: VideoDisplayMode)
    fun selectAudioTrack(id: Int)
    fun selectSubtitleTrack(id: Int?)
    fun close()
}
