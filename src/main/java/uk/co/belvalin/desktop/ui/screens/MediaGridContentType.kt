/*
 * Turns an item-based content-type function into an index-based one by reading the item at each
 * index of the captured list.
 */
package uk.co.belvalin.desktop.ui.screens

import uk.co.belvalin.desktop.data.mediaserver.MediaServerMediaItem

private class MediaGridContentType(
    private val contentType: (MediaServerMediaItem) -> Any?,
    private val items: List<MediaServerMediaItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
