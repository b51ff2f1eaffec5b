/*
 * A disposal result that unregisters an AWT key event dispatcher from its focus manager when the
 * owning Compose effect is disposed.
 */
package uk.co.belvalin.desktop.ui

import androidx.compose.runtime.DisposableEffectResult
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager

class KeyDispatcherRemoval(
    private val manager: KeyboardFocusManager,
    private val dispatcher: KeyEventDispatcher,
) : DisposableEffectResult {
    override fun dispose() {
        manager.removeKeyEventDispatcher(dispatcher)
    }
}
