package uk.co.belvalin.desktop.ui.player

import androidx.compose.runtime.DisposableEffectResult
import java.awt.Canvas
import uk.co.belvalin.desktop.player.MediaPlayerEngine

private class VideoSurfaceDisposable(
    private val overlayController: PlayerOverlayWindowController,
    private val engine: MediaPlayerEngine,
    private val canvas: Canvas
) : DisposableEffectResult {
    /**
     * The overlay controller is disposed first, then the engine detaches the canvas surface.
     */
    override fun dispose() {
        overlayController.dispose()
        engine.detachSurface(canvas)
    }
}
