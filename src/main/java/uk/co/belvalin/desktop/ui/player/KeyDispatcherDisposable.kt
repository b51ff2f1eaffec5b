package uk.co.belvalin.desktop.ui.player

import androidx.compose.runtime.DisposableEffectResult
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager

private class KeyDispatcherDisposable(
    private val manager: KeyboardFocusManager,
    private val dispatcher: KeyEventDispatcher
) : DisposableEffectResult {
    /**
     * Unregisters the dispatcher so it receives no key events after disposal.
     */
    override fun dispose() {
        manager.removeKeyEventDispatcher(dispatcher)
    }
}
