/*
 * Looks up the item at an index and returns the key that the given function computes for it.
 */
package uk.co.belvalin.desktop.ui.screens

import uk.co.belvalin.desktop.data.iptv.XtreamStream

class FavouritesKeyAt(
    private val key: Function1<XtreamStream, Any>,
    private val items: List<XtreamStream>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
