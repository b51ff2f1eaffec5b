/*
 * Disposal result that clears the state's live preview bounds once Compose disposes the effect.
 */
package uk.co.belvalin.desktop.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import uk.co.belvalin.desktop.core.BelvaLinDesktopState

private class LivePreviewDisposer(
    private val state: BelvaLinDesktopState,
) : DisposableEffectResult {
    override fun dispose() = state.clearLivePreviewBounds()
}
