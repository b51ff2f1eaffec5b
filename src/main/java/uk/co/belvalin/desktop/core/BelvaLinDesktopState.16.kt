package uk.co.belvalin.desktop.core

import uk.co.belvalin.desktop.data.iptv.LiveStreamFormat
import uk.co.belvalin.desktop.data.iptv.BelvaLinDesktopSettingsStore
import uk.co.belvalin.desktop.data.iptv.BelvaLinIptvStateStore
import uk.co.belvalin.desktop.data.iptv.XtreamClient
import uk.co.belvalin.desktop.data.iptv.XtreamContentRepository
import uk.co.belvalin.desktop.data.iptv.XtreamEpisode
import uk.co.belvalin.desktop.data.iptv.XtreamMovie
import uk.co.belvalin.desktop.data.iptv.XtreamSeries
import uk.co.belvalin.desktop.data.iptv.XtreamSession
import uk.co.belvalin.desktop.data.iptv.XtreamStream
import uk.co.belvalin.desktop.player.MediaPlayerEngine
import uk.co.belvalin.desktop.player.PlaybackRequest
import uk.co.belvalin.desktop.player.WindowsMpvPlayerEngine

// Part of BelvaLinDesktopState: the live TV, movie and episode playback handling.
// Members declared in other parts, used here:
//   val iptvSession: XtreamSession?
//   val selectedIptvCategoryId: String?
//   var liveStreams: List<XtreamStream>
//   var recentChannels: List<XtreamStream>
//   var activeLiveStream: XtreamStream?
//   var previousLiveStream: XtreamStream?
//   val liveStreamFormat: LiveStreamFormat
//   val rememberLastChannel: Boolean
//   var requestedMovie: XtreamMovie?
//   var requestedSeries: XtreamSeries?
//   var requestedLiveChannelId: String?
//   val playbackSession: DesktopPlaybackSession?
//   var playbackPresentation: DesktopPlaybackPresentation
//   var playerWindowFullscreen: Boolean
//   var livePlayerEpg: List<XtreamEpgProgramme>
//   var livePlayerEpgLoading: Boolean
//   suspend fun selectIptvCategory(categoryId: String)
//   fun restoreNormalLiveGroup()
//   fun floorMod(value: Int, modulus: Int): Int
//   fun parseMediaDurationMs(value: String?): Long?
class BelvaLinDesktopState {
    /**
     * Temporary live-TV group used for Football channel navigation, kept apart
     * from the normal live streams.
     */
    private var temporaryLivePlaybackGroup: List<XtreamStream>? = null
    private var liveStreamsBeforeTemporaryGroup: List<XtreamStream>? = null
    private val playerEngine: MediaPlayerEngine = WindowsMpvPlayerEngine()

    suspend fun allMovies(): List<XtreamMovie> {
        val session = iptvSession ?: return emptyList()
        // A failed load gives an empty list, the same as having no session.
        return XtreamContentRepository.getAllMovies(session).getOrElse { emptyList() }
    }

    suspend fun allSeries(): List<XtreamSeries> {
        val session = iptvSession ?: return emptyList()
        return XtreamContentRepository.getAllSeries(session).getOrElse { emptyList() }
    }

    fun requestMovie(movie: XtreamMovie) { requestedMovie = movie }
    fun clearRequestedMovie() { requestedMovie = null }
    fun requestSeries(show: XtreamSeries) { requestedSeries = show }
    fun clearRequestedSeries() { requestedSeries = null }
    /**
     * The category is switched only when the stream has one. The channel id is set first either
     * way.
     */
    suspend fun requestLiveChannel(stream: XtreamStream) { requestedLiveChannelId = stream.id; if (stream.categoryId.isNotBlank()) selectIptvCategory(stream.categoryId) }
    /**
     * The id is returned once and then cleared, so each request is acted on a single time.
     */
    fun consumeRequestedLiveChannelId(): String? = requestedLiveChannelId.also { requestedLiveChannelId = null }

    fun playLive(stream: XtreamStream, openPlayer: Boolean = false) {
        // Any normal live playback first leaves a temporary Football group.
        restoreNormalLiveGroup()
        playLiveInternal(stream, openPlayer = openPlayer, sourceLabel = "Live TV")
    }

    fun playFootballLive(stream: XtreamStream, group: List<XtreamStream>) {
        // Preserve the user's normal group before starting the temporary
        // Football sequence.
        val safeGroup = group.distinctBy { it.id }
        // Duplicate ids are dropped first, and a stream absent from its own group leaves all state
        // unchanged.
        if (safeGroup.none { it.id == stream.id }) return
        // Snapshot the normal list only when no temporary group is active, so that chained
        // Football calls keep the original list for restoreNormalLiveGroup instead of the previous
        // Football group.
        if (temporaryLivePlaybackGroup == null) liveStreamsBeforeTemporaryGroup = liveStreams
        temporaryLivePlaybackGroup = safeGroup
        liveStreams = safeGroup
        playLiveInternal(stream, openPlayer = true, sourceLabel = "Football")
    }

    private fun playLiveInternal(stream: XtreamStream, openPlayer: Boolean, sourceLabel: String) {
        val session = iptvSession ?: return
        // Previous is only replaced when the channel actually changes, so replaying the current
        // stream keeps the old back target.
        activeLiveStream?.takeIf { it.id != stream.id }?.let { previousLiveStream = it }
        activeLiveStream = stream
        if (rememberLastChannel) BelvaLinDesktopSettingsStore.saveLastChannel(stream.id, stream.categoryId)
        BelvaLinIptvStateStore.recordRecentChannel(session, stream)
        recentChannels = BelvaLinIptvStateStore.loadRecentChannels(session)
        // While a Football group is active, liveStreams holds that group and must not be replaced
        // by the recent list.
        if (temporaryLivePlaybackGroup == null && selectedIptvCategoryId == RECENT_CHANNELS_CATEGORY_ID) liveStreams = recentChannels
        livePlayerEpg = emptyList()
        livePlayerEpgLoading = true
        val preferred = liveStreamFormat == LiveStreamFormat.HLS
        val primary = XtreamClient.buildLiveStreamUrl(session, stream, preferHls = preferred)
        val alternate = XtreamClient.buildLiveStreamUrl(session, stream, preferHls = !preferred)
        // The other stream format is the only fallback, and it is dropped when it builds the same
        // URL as the primary. Live streams get 12 seconds to open.
        val request = PlaybackRequest(
            videoUrl = primary,
            title = stream.name,
            subtitle = sourceLabel,
            isLive = true,
            openingTimeoutMs = 12_000L,
            fullscreen = true,
            fallbackUrls = listOf(alternate).filterNot { it == primary },
        )
        playbackSession = DesktopPlaybackSession(DesktopPlaybackType.LIVE_TV, stream.id, stream.name, sourceLabel, stream.iconUrl, request)
        playbackPresentation = if (openPlayer) DesktopPlaybackPresentation.PLAYER else DesktopPlaybackPresentation.PREVIEW
        playerWindowFullscreen = false
        playerEngine.open(request)
    }

    fun switchLiveChannel(delta: Int) {
        val group = temporaryLivePlaybackGroup ?: liveStreams
        if (group.isEmpty()) return
        val currentId = activeLiveStream?.id ?: playbackSession?.mediaId
        // A current channel missing from the group counts as index 0, so with 5 channels a delta
        // of -1 gives floorMod(-1, 5) = 4, the last channel, and +1 gives the second.
        val index = group.indexOfFirst { it.id == currentId }.takeIf { it >= 0 } ?: 0
        val next = group[floorMod(index + delta, group.size)]
        // The Football path stays in the temporary group, while playLive leaves it and returns to
        // the normal list.
        if (temporaryLivePlaybackGroup != null) playLiveInternal(next, openPlayer = true, sourceLabel = "Football") else playLive(next, openPlayer = true)
    }

    fun returnToPreviousLiveChannel() {
        // Inside a Football group, going back means one step back in that group rather than
        // swapping with previousLiveStream.
        if (temporaryLivePlaybackGroup != null) { switchLiveChannel(-1); return }
        val previous = previousLiveStream ?: return
        // Swapping active and previous means repeated calls toggle between the same two channels.
        val current = activeLiveStream
        activeLiveStream = previous
        previousLiveStream = current
        val session = iptvSession ?: return
        if (rememberLastChannel) BelvaLinDesktopSettingsStore.saveLastChannel(previous.id, previous.categoryId)
        BelvaLinIptvStateStore.recordRecentChannel(session, previous)
        recentChannels = BelvaLinIptvStateStore.loadRecentChannels(session)
        // No temporary-group check is needed here, because that case already returned above.
        if (selectedIptvCategoryId == RECENT_CHANNELS_CATEGORY_ID) liveStreams = recentChannels
        livePlayerEpg = emptyList(); livePlayerEpgLoading = true
        val preferred = liveStreamFormat == LiveStreamFormat.HLS
        val primary = XtreamClient.buildLiveStreamUrl(session, previous, preferHls = preferred)
        val alternate = XtreamClient.buildLiveStreamUrl(session, previous, preferHls = !preferred)
        val request = PlaybackRequest(primary, previous.name, "Live TV", isLive = true, openingTimeoutMs = 12_000L, fullscreen = true, fallbackUrls = listOf(alternate).filterNot { it == primary })
        playbackSession = DesktopPlaybackSession(DesktopPlaybackType.LIVE_TV, previous.id, previous.name, "Live TV", previous.iconUrl, request)
        // Going back always opens the full player, never the preview.
        playbackPresentation = DesktopPlaybackPresentation.PLAYER; playerWindowFullscreen = false
        playerEngine.open(request)
    }

    fun playMovie(movie: XtreamMovie, startPositionMs: Long = 0L, durationText: String? = null) {
        val session = iptvSession ?: return
        // A negative start position is clamped to zero.
        val request = PlaybackRequest(XtreamClient.buildMovieStreamUrl(session, movie), movie.name, "Movie", startPositionMs.coerceAtLeast(0L), parseMediaDurationMs(durationText), isLive = false)
        playbackSession = DesktopPlaybackSession(DesktopPlaybackType.MOVIE, movie.id, movie.name, "Movie", movie.posterUrl, request, sourceMovie = movie)
        playbackPresentation = DesktopPlaybackPresentation.PLAYER; playerWindowFullscreen = false
        playerEngine.open(request)
    }

    fun playEpisode(series: XtreamSeries, episodes: List<XtreamEpisode>, episode: XtreamEpisode, startPositionMs: Long) {
        val session = iptvSession ?: return
        // Season 3, episode 7 gives "S03E07". Numbers of three or more digits are kept in full.
        val code = "S${episode.seasonNumber.toString().padStart(2,'0')}E${episode.episodeNumber.toString().padStart(2,'0')}"
        val request = PlaybackRequest(XtreamClient.buildSeriesEpisodeUrl(session, episode), episode.title, "${series.name} • $code", startPositionMs.coerceAtLeast(0L), parseMediaDurationMs(episode.duration), isLive = false)
        // Episodes are stored ordered by season and then episode number, whatever order they were
        // passed in.
        playbackSession = DesktopPlaybackSession(DesktopPlaybackType.EPISODE, episode.id, episode.title, "${series.name} • $code", episode.imageUrl, request, sourceSeries = series, sourceEpisode = episode, sourceSeasonEpisodes = episodes.sortedWith(compareBy<XtreamEpisode> { it.seasonNumber }.thenBy { it.episodeNumber }))
        playbackPresentation = DesktopPlaybackPresentation.PLAYER; playerWindowFullscreen = false
        playerEngine.open(request)
    }

}

private const val RECENT_CHANNELS_CATEGORY_ID = "__belvalin_recent_channels__"
