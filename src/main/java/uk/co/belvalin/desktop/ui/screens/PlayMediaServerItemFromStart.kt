/*
 * Plays a media-server item from position zero by passing 0L to playMediaServerItem.
 */
package uk.co.belvalin.desktop.ui.screens

import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.mediaserver.MediaServerMediaItem

private suspend fun BelvaLinDesktopState.playMediaServerItemFromStart(item: MediaServerMediaItem) {
    playMediaServerItem(item, 0L)
}
