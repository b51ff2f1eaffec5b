/*
 * Turns a list index into a content type by applying the given function to the item at that index.
 */
package uk.co.belvalin.desktop.ui.screens

import uk.co.belvalin.desktop.data.iptv.XtreamStream

class FavouritesContentTypeAt(
    private val contentType: Function1<XtreamStream, Any?>,
    private val items: List<XtreamStream>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
