/*
 * Turns a per-series key function into one that takes a list index into items.
 */
package uk.co.belvalin.desktop.ui.screens

import uk.co.belvalin.desktop.data.iptv.XtreamSeries

class SeriesItemKey(
    private val key: (XtreamSeries) -> Any?,
    private val items: List<XtreamSeries>,
) : Function1<Int, Any?> {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
