package uk.co.belvalin.desktop.data.iptv

import kotlin.comparisons.compareValues

/** Sort comparator: episodes order by their [XtreamEpisode.episodeNumber]
 *  regardless of server-supplied list ordering. */
internal object EpisodeNumberComparator : Comparator<XtreamEpisode> {
    /**
     * Equal numbers return 0, so a stable sort keeps their server order.
     */
    override fun compare(a: XtreamEpisode, b: XtreamEpisode): Int =
        compareValues(a.episodeNumber, b.episodeNumber)
}
