package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.mediaserver.MediaServerLibrary

@Composable
private fun LazyGridItemScope.MediaServerLibraryItemContent(
    items: List<MediaServerLibrary>,
    state: BelvaLinDesktopState,
    selectedLibrary: MutableState<MediaServerLibrary?>,
    index: Int,
) {
    // index must lie within items; otherwise this lookup throws.
    val library = items[index]
    // Clicking a card makes its library the selected one.
    val onLibraryClick = remember(selectedLibrary, library) {
        { selectedLibrary.value = library }
    }
    // The remembered lambda stays the same instance while selectedLibrary and library are
    // unchanged, so the card gets the same callback.
    MediaServerLibraryCard(state, library, onLibraryClick)
}
