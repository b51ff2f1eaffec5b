/*
 * Builds a key from both the index and items[index], so keys may depend on position as well as
 * item.
 */
package uk.co.belvalin.desktop.ui.screens

import uk.co.belvalin.desktop.data.mediaserver.MediaServerMediaItem

private class SeriesDetailsItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<MediaServerMediaItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
