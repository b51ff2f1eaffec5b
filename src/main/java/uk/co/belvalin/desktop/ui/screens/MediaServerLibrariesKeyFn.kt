/*
 * Resolves an index to a key by passing the library at that index to key.
 */
package uk.co.belvalin.desktop.ui.screens

import uk.co.belvalin.desktop.data.mediaserver.MediaServerLibrary

private class MediaServerLibrariesKeyFn(
    private val key: (Any) -> Any,
    private val items: List<MediaServerLibrary>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
