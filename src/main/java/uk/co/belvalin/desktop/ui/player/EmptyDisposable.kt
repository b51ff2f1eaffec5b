package uk.co.belvalin.desktop.ui.player

import androidx.compose.runtime.DisposableEffectResult

/**
 * Used by effects that registered nothing, so disposal has nothing to undo.
 */
private class EmptyDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
