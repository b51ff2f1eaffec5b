/*
 * Orders episodes by season number only, so two episodes of one season compare as equal.
 */
package uk.co.belvalin.desktop.core

import kotlin.comparisons.compareValues

import uk.co.belvalin.desktop.data.iptv.XtreamEpisode

class SeasonNumberComparator : Comparator<XtreamEpisode> {
    override fun compare(a: XtreamEpisode, b: XtreamEpisode): Int = compareValues(a.seasonNumber, b.seasonNumber)
}
