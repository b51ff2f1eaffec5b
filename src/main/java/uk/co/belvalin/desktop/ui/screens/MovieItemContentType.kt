/*
 * Turns a per-movie content-type function into one that takes a list index, looking the movie up
 * in items.
 */
package uk.co.belvalin.desktop.ui.screens

import uk.co.belvalin.desktop.data.iptv.XtreamMovie

class MovieItemContentType(
    private val contentType: (XtreamMovie) -> Any?,
    private val items: List<XtreamMovie>,
) : Function1<Int, Any?> {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
