package uk.co.belvalin.desktop.ui.screens

import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.mediaserver.MediaServerMediaItem

/**
 * resumeTicks is passed through unchanged as the start position.
 */
private suspend fun playMediaServerItemAtTicks(
    state: BelvaLinDesktopState,
    item: MediaServerMediaItem,
    resumeTicks: Long,
) {
    state.playMediaServerItem(item, resumeTicks)
}
