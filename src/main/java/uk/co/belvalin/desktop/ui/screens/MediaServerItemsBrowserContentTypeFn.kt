/*
 * Turns an index into a content type by passing the item at that index to the wrapped contentType
 * function.
 */
package uk.co.belvalin.desktop.ui.screens

import uk.co.belvalin.desktop.data.mediaserver.MediaServerMediaItem

private class MediaServerItemsBrowserContentTypeFn(
    private val contentType: (MediaServerMediaItem) -> Any?,
    private val items: List<MediaServerMediaItem>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
