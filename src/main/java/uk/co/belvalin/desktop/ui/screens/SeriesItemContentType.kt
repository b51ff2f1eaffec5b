/*
 * Turns a per-series content-type function into one that takes a list index, looking the series up
 * in items.
 */
package uk.co.belvalin.desktop.ui.screens

import uk.co.belvalin.desktop.data.iptv.XtreamSeries

class SeriesItemContentType(
    private val contentType: (XtreamSeries) -> Any?,
    private val items: List<XtreamSeries>,
) : Function1<Int, Any?> {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
