package uk.co.belvalin.desktop.ui.screens

import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.mediaserver.MediaServerMediaItem

/**
 * Starts at position zero by passing 0 resume ticks.
 */
private suspend fun playMediaServerItemFromStart(
    state: BelvaLinDesktopState,
    item: MediaServerMediaItem,
) {
    state.playMediaServerItem(item, 0L)
}
