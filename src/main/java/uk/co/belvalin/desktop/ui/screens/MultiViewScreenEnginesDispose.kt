/*
 * Disposal result that first clears the multi-view window fullscreen flag in shared state, then
 * closes every engine in the list, in list order.
 */
package uk.co.belvalin.desktop.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.player.WindowsMpvPlayerEngine

internal class MultiViewScreenEnginesDispose(
    private val state: BelvaLinDesktopState,
    private val engines: List<WindowsMpvPlayerEngine>,
) : DisposableEffectResult {
    override fun dispose() {
        state.updateMultiViewWindowFullscreen(false)
        engines.forEach(WindowsMpvPlayerEngine::close)
    }
}
