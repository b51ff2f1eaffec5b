/*
 * Disposal result that removes the key event dispatcher from the focus manager, so it stops
 * receiving AWT key events.
 */
package uk.co.belvalin.desktop.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager

internal class MultiViewScreenKeyDispatcherDispose(
    private val manager: KeyboardFocusManager,
    private val dispatcher: KeyEventDispatcher,
) : DisposableEffectResult {
    override fun dispose() {
        manager.removeKeyEventDispatcher(dispatcher)
    }
}
