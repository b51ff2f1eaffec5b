/*
 * Resolves an index to a key by passing the item at that index to the wrapped key function.
 */
package uk.co.belvalin.desktop.ui.screens

import uk.co.belvalin.desktop.data.mediaserver.MediaServerMediaItem

private class MediaServerItemsBrowserKeyFn(
    private val key: (Any) -> Any,
    private val items: List<MediaServerMediaItem>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
