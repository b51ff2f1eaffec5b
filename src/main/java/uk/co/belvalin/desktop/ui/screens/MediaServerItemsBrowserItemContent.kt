package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.mediaserver.MediaServerMediaItem

private class MediaServerItemsBrowserItemContent(
    private val items: List<MediaServerMediaItem>,
    private val state: BelvaLinDesktopState,
    private val selectedItem: MutableState<MediaServerMediaItem?>,
) {

    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // The index must lie within items, or this throws.
        val item = items[index]
        // Keyed on selectedItem and item, so recomposition reuses one handler per item and builds
        // a new one only when either changes.
        val onSelect = remember(selectedItem, item) { MediaServerItemsBrowserSelectItem(item, selectedItem) }
        MediaServerMediaCard(state, item, onSelect)
    }
}
