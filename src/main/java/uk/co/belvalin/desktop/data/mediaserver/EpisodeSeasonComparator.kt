/*
 * Orders episodes by seasonNumber only, so episodes within one season compare as equal.
 */
package uk.co.belvalin.desktop.data.mediaserver

class EpisodeSeasonComparator : Comparator<MediaServerEpisode> {
    override fun compare(a: MediaServerEpisode, b: MediaServerEpisode): Int =
        compareValues(a.seasonNumber, b.seasonNumber)
}
