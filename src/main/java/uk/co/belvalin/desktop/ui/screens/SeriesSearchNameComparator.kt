/*
 * Orders series by the previous comparator and breaks its ties by case-insensitive name.
 */
package uk.co.belvalin.desktop.ui.screens

import uk.co.belvalin.desktop.data.iptv.XtreamSeries

class SeriesSearchNameComparator(private val previous: Comparator<XtreamSeries>) : Comparator<XtreamSeries> {
    override fun compare(a: XtreamSeries, b: XtreamSeries): Int =
        previous.compare(a, b).takeIf { it != 0 } ?: compareValues(
            a.name.lowercase(),
            b.name.lowercase(),
        )
}
