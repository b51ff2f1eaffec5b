/*
 * Sorts movies whose names start with query, ignoring case, ahead of the rest; movies in the same
 * group compare equal.
 */
package uk.co.belvalin.desktop.ui.screens

import uk.co.belvalin.desktop.data.iptv.XtreamMovie

private class MovieStartsWithComparator(
    private val query: String,
) : Comparator<XtreamMovie> {
    override fun compare(a: XtreamMovie, b: XtreamMovie): Int {
        // With query "st", "Star" gets 0 and "Lost" gets 1, so Star sorts first.
        val aStartsWith = if (a.name.startsWith(query, ignoreCase = true)) 0 else 1
        val bStartsWith = if (b.name.startsWith(query, ignoreCase = true)) 0 else 1
        return compareValues(aStartsWith, bStartsWith)
    }
}
