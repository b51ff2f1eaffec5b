package uk.co.belvalin.desktop.ui.screens

import androidx.compose.runtime.MutableState

import uk.co.belvalin.desktop.data.mediaserver.MediaServerMediaItem

/**
 * Click handler that replaces any earlier selection with this item.
 */
private class MediaServerItemsBrowserSelectItem(
    private val item: MediaServerMediaItem,
    private val selectedItem: MutableState<MediaServerMediaItem?>,
) : () -> Unit {

    override fun invoke() {
        selectedItem.value = item
    }
}
