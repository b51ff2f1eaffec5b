/*
 * Ranks series whose name starts with query, ignoring case, ahead of those whose names don't.
 */
package uk.co.belvalin.desktop.ui.screens

import uk.co.belvalin.desktop.data.iptv.XtreamSeries

class SeriesSearchPrefixComparator(private val query: String) : Comparator<XtreamSeries> {
    override fun compare(a: XtreamSeries, b: XtreamSeries): Int =
        compareValues(
            if (a.name.startsWith(query, ignoreCase = true)) 0 else 1,
            if (b.name.startsWith(query, ignoreCase = true)) 0 else 1,
        )
}
