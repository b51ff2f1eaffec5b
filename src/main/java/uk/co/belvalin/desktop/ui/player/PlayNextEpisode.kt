package uk.co.belvalin.desktop.ui.player

import uk.co.belvalin.desktop.core.BelvaLinDesktopState

/**
 * Only delegates to the state, so callers must run it from a coroutine.
 */
private suspend fun playNextEpisode(state: BelvaLinDesktopState) {
    state.playNextMediaServerEpisode()
}
