package uk.co.belvalin.desktop.ui.screens

import uk.co.belvalin.desktop.core.BelvaLinDesktopState

/**
 * Suspends, so callers need a coroutine; it only forwards to state.refreshIptv().
 */
private suspend fun refreshIptvCatalogue(state: BelvaLinDesktopState) {
    state.refreshIptv()
}
