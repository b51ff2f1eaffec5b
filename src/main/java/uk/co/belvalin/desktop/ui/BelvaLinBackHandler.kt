/*
 * Registers a back callback with the desktop state while this composable is in the composition,
 * and unregisters it by token when it leaves.
 */
package uk.co.belvalin.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState

import uk.co.belvalin.desktop.core.BelvaLinDesktopState

@Composable
fun BelvaLinBackHandler(state: BelvaLinDesktopState, onBack: () -> Unit) {
    // Always invoke the most recent callback without re-registering on every recomposition
    val latest = rememberUpdatedState(onBack)
    // Keyed on state, so a new state object disposes the old registration and registers again on
    // the new one.
    DisposableEffect(state) {
        val token = state.registerBackHandler { latest.value() }
        onDispose { state.unregisterBackHandler(token) }
    }
}
