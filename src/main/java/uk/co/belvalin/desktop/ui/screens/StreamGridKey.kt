/*
 * Derives a grid key for an index from the stream stored at that position.
 */
package uk.co.belvalin.desktop.ui.screens

import uk.co.belvalin.desktop.data.iptv.XtreamStream

private class StreamGridKey(
    private val key: (XtreamStream) -> Any,
    private val items: List<XtreamStream>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
