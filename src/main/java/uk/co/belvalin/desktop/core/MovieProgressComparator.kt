/*
 * Orders movies by saved playback progress, with the most recently updated first.
 */
package uk.co.belvalin.desktop.core

import uk.co.belvalin.desktop.data.iptv.BelvaLinIptvStateStore
import uk.co.belvalin.desktop.data.iptv.XtreamMovie

class MovieProgressComparator(
    private val inProgress: Map<String, BelvaLinIptvStateStore.PlaybackProgress>
) : Comparator<XtreamMovie> {
    /**
     * The arguments are swapped to sort descending by updatedAtMs. A movie missing from the map
     * counts as 0 and follows any movie with a later timestamp, so 500 sorts before 200, which
     * sorts before an unwatched movie.
     */
    override fun compare(a: XtreamMovie, b: XtreamMovie): Int =
        compareValues(inProgress[b.id]?.updatedAtMs ?: 0L, inProgress[a.id]?.updatedAtMs ?: 0L)
}
