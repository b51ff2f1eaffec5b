/*
 * Builds a snapshot of a session's live streams and their guide programmes keyed by stream id, and
 * answers per-stream lookups from it. forSession loads all live streams first; if that fails it
 * returns an empty index flagged loadFailed and never asks for the guide. Otherwise it loads
 * provider programmes for exactly those streams; a guide failure keeps the streams but leaves the
 * programme map empty and still sets loadFailed. The private constructor means forSession is the
 * only way to build one.
 */
package uk.co.belvalin.desktop.data.sports

import uk.co.belvalin.desktop.data.iptv.XtreamContentRepository
import uk.co.belvalin.desktop.data.iptv.XtreamEpgProgramme
import uk.co.belvalin.desktop.data.iptv.XtreamGuideRepository
import uk.co.belvalin.desktop.data.iptv.XtreamSession
import uk.co.belvalin.desktop.data.iptv.XtreamStream

/**
 * Every Live TV channel of a session with its programmes from the provider's XMLTV guide, which
 * the fixture scan searches for the teams' names.
 */
internal class SportsEpgIndex private constructor(
    val streams: List<XtreamStream>,
    private val programmesByStreamId: Map<String, List<XtreamEpgProgramme>>,
    val loadFailed: Boolean,
) {
    /**
     * A stream with no entry in the map gets an empty list, so callers never handle null.
     */
    fun programmesFor(stream: XtreamStream): List<XtreamEpgProgramme> = programmesByStreamId[stream.id].orEmpty()

    /**
     * Counts streams with at least one programme; after a guide failure this is always zero.
     */
    fun streamsWithGuideCount(): Int = streams.count { programmesFor(it).isNotEmpty() }

    companion object {
        suspend fun forSession(session: XtreamSession, @Suppress("UNUSED_PARAMETER") nowMillis: Long): SportsEpgIndex {
            val streams = XtreamContentRepository.getAllLiveStreams(session)
                .getOrElse { return SportsEpgIndex(emptyList(), emptyMap(), loadFailed = true) }
            val programmes = XtreamGuideRepository.loadProviderProgrammesForStreams(session, streams)
            return SportsEpgIndex(streams, programmes.getOrDefault(emptyMap()), programmes.isFailure)
        }
    }
}
