/*
 * Clears the state's live preview bounds when the disposable effect that returned this result is
 * disposed.
 */
package uk.co.belvalin.desktop.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import uk.co.belvalin.desktop.core.BelvaLinDesktopState

private class LivePreviewBoundsDisposable(private val state: BelvaLinDesktopState) : DisposableEffectResult {
    override fun dispose() {
        state.clearLivePreviewBounds()
    }
}
