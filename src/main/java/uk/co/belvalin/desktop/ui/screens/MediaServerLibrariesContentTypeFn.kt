/*
 * Turns an index into a content type by passing the library at that index to the wrapped function.
 */
package uk.co.belvalin.desktop.ui.screens

import uk.co.belvalin.desktop.data.mediaserver.MediaServerLibrary

private class MediaServerLibrariesContentTypeFn(
    private val contentType: (MediaServerLibrary) -> Any?,
    private val items: List<MediaServerLibrary>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
