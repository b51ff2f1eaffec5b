package uk.co.belvalin.desktop.ui.screens

import androidx.compose.runtime.MutableState
import uk.co.belvalin.desktop.data.mediaserver.MediaServerMediaItem

/**
 * Only writes the item into shared state; readers of that state then recompose.
 */
private class IptvSearchSelectMediaServerItem(
    private val item: MediaServerMediaItem,
    private val selectedMediaServerItem: MutableState<MediaServerMediaItem?>,
) : () -> Unit {
    override fun invoke() {
        selectedMediaServerItem.value = item
    }
}
