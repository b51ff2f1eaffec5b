/*
 * Treats Escape and Backspace key-down events as a back action and tries each step in turn: leave
 * the full-screen player, let the app state handle its own back navigation, keep the user on the
 * accounts section while neither an IPTV nor a media server session exists, then return to the
 * home section. Returning true consumes the key, and false lets it pass on.
 */
package uk.co.belvalin.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import uk.co.belvalin.desktop.core.DesktopPlaybackPresentation
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.core.BelvaLinSection

internal class BackKeyHandler(
    private val appState: BelvaLinDesktopState,
    private val selectedSection: MutableState<BelvaLinSection>,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        // Only key-down counts, so the key-up of the same press does not go back a second time.
        if (keyEvent.type != KeyEventType.KeyDown) return false
        if (keyEvent.key != Key.Escape && keyEvent.key != Key.Backspace) return false
        if (
            appState.playbackSession != null &&
            appState.playbackPresentation == DesktopPlaybackPresentation.PLAYER
        ) {
            appState.exitPlayerToUi()
            return true
        }
        if (appState.handleBackNavigation()) return true
        // The key is consumed without changing section, so back cannot leave accounts while
        // neither session exists.
        if (selectedSection.value == BelvaLinSection.ACCOUNTS && appState.iptvSession == null && appState.mediaServerSession == null) {
            return true
        }
        if (selectedSection.value != BelvaLinSection.HOME) {
            selectedSection.value = BelvaLinSection.HOME
            return true
        }
        return false
    }
}
