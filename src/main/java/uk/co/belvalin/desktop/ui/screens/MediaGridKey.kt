/*
 * Turns an item-based key function into an index-based one, taking each key from the item at the
 * same index.
 */
package uk.co.belvalin.desktop.ui.screens

import uk.co.belvalin.desktop.data.mediaserver.MediaServerMediaItem

private class MediaGridKey(
    private val key: (MediaServerMediaItem) -> Any,
    private val items: List<MediaServerMediaItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
