/*
 * Wraps another movie comparator and falls back to case-insensitive name order only when that
 * comparator reports a tie.
 */
package uk.co.belvalin.desktop.ui.screens

import uk.co.belvalin.desktop.data.iptv.XtreamMovie

private class MovieNameTieBreakComparator(
    private val previous: Comparator<XtreamMovie>,
) : Comparator<XtreamMovie> {
    override fun compare(a: XtreamMovie, b: XtreamMovie): Int {
        val preferredOrder = previous.compare(a, b)
        if (preferredOrder != 0) {
            return preferredOrder
        }
        // Both names are lowercased first, so "alien" and "Alien" compare equal here.
        return compareValues(a.name.lowercase(), b.name.lowercase())
    }
}
