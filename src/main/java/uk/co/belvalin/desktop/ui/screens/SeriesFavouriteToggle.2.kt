package uk.co.belvalin.desktop.ui.screens

import androidx.compose.runtime.MutableState

import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.mediaserver.MediaServerMediaItem

private suspend fun toggleSeriesFavourite(
    state: BelvaLinDesktopState,
    series: MediaServerMediaItem,
    isFavourite: MutableState<Boolean>,
) {
    // On failure the exception is swallowed and isFavourite stays unchanged.
    runCatching {
        state.toggleMediaServerFavourite(
            series.copy(isFavourite = isFavourite.value),
        )
    }.onSuccess {
        // The stored value is the one returned by the call, not a local inversion.
        isFavourite.value = it
    }
}
