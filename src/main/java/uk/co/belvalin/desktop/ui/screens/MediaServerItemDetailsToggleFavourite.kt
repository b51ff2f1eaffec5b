package uk.co.belvalin.desktop.ui.screens

import androidx.compose.runtime.MutableState

import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.mediaserver.MediaServerMediaItem

private suspend fun toggleMediaServerItemFavourite(
    state: BelvaLinDesktopState,
    item: MediaServerMediaItem,
    favourite: MutableState<Boolean>,
    onItemChanged: (MediaServerMediaItem) -> Unit,
) {
    // A failed toggle is swallowed, so neither the flag nor onItemChanged changes.
    runCatching {
        // The copy carries the currently shown flag; the returned Boolean is the new state.
        state.toggleMediaServerFavourite(item.copy(favourite = favourite.value))
    }.onSuccess { updated ->
        favourite.value = updated
        // The item reported upward holds the returned value, not the requested one.
        onItemChanged(item.copy(favourite = updated))
    }
}
