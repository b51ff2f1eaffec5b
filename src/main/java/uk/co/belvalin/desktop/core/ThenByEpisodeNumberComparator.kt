/*
 * Breaks ties left by another episode comparator using episode number.
 */
package uk.co.belvalin.desktop.core

import kotlin.comparisons.compareValues

import uk.co.belvalin.desktop.data.iptv.XtreamEpisode

class ThenByEpisodeNumberComparator(
    private val previous: Comparator<XtreamEpisode>,
) : Comparator<XtreamEpisode> {
    override fun compare(a: XtreamEpisode, b: XtreamEpisode): Int {
        val byPrevious = previous.compare(a, b)
        // With SeasonNumberComparator as previous, season 1 vs 2 stops here, while equal seasons
        // fall through to episode numbers.
        if (byPrevious != 0) return byPrevious
        return compareValues(a.episodeNumber, b.episodeNumber)
    }
}
