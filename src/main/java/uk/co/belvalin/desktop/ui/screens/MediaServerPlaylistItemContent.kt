package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.mediaserver.MediaServerPlaylist

@Composable
private fun LazyGridItemScope.MediaServerPlaylistItemContent(
    items: List<MediaServerPlaylist>,
    state: BelvaLinDesktopState,
    selectedPlaylist: MutableState<MediaServerPlaylist?>,
    index: Int,
) {
    // index must lie within items; otherwise this lookup throws.
    val playlist = items[index]
    // Clicking a card makes its playlist the selected one.
    val onPlaylistClick = remember(selectedPlaylist, playlist) {
        { selectedPlaylist.value = playlist }
    }
    // The remembered lambda stays the same instance while selectedPlaylist and playlist are
    // unchanged, so the card gets the same callback.
    MediaServerPlaylistCard(state, playlist, onPlaylistClick)
}
