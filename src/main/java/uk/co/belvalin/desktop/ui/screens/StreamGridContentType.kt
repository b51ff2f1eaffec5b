/*
 * Maps a grid index to a content type by applying the stream function to the item at that index.
 */
package uk.co.belvalin.desktop.ui.screens

import uk.co.belvalin.desktop.data.iptv.XtreamStream

private class StreamGridContentType(
    private val contentType: (XtreamStream) -> Any?,
    private val items: List<XtreamStream>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
