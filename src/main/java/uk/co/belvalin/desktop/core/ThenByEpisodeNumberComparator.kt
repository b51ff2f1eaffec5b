package uk.co.belvalin.desktop.core

import kotlin.comparisons.compareValues

import uk.co.belvalin.desktop.data.iptv.XtreamEpisode

class ThenByEpisodeNumberComparator(
    private val previous: Comparator<XtreamEpisode>,
) : Comparator<XtreamEpisode> {
    override fun compare(a: XtreamEpisode, b: XtreamEpisode): Int {
        val pc = previous.compare(a, b)
        // The previous ordering always wins; episode number only breaks its ties, nulls first.
        if (pc != 0) return pc
        return compareValues(a.episodeNumber, b.episodeNumber)
    }
}
