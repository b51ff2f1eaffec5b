/*
 * Disposal result that detaches the given canvas surface from the player engine when the effect
 * leaves composition.
 */
package uk.co.belvalin.desktop.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import java.awt.Canvas
import uk.co.belvalin.desktop.player.WindowsMpvPlayerEngine

internal class MultiViewVideoSurfaceDispose(
    private val engine: WindowsMpvPlayerEngine,
    private val canvas: Canvas,
) : DisposableEffectResult {
    override fun dispose() {
        engine.detachSurface(canvas)
    }
}
