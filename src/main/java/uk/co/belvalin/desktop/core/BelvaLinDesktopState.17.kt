package uk.co.belvalin.desktop.core

import androidx.compose.ui.geometry.Rect
import uk.co.belvalin.desktop.data.iptv.BelvaLinIptvStateStore
import uk.co.belvalin.desktop.data.iptv.XtreamEpisode
import uk.co.belvalin.desktop.data.iptv.XtreamGuideRepository
import uk.co.belvalin.desktop.data.iptv.XtreamSeries
import uk.co.belvalin.desktop.data.iptv.XtreamStream
import uk.co.belvalin.desktop.data.mediaserver.MediaServerClient
import uk.co.belvalin.desktop.player.MediaPlayerEngine
import uk.co.belvalin.desktop.player.PlayerStatus
import uk.co.belvalin.desktop.player.WindowsMpvPlayerEngine

class BelvaLinDesktopState {
    private var temporaryLivePlaybackGroup: List<XtreamStream>? = null
    private var liveStreamsBeforeTemporaryGroup: List<XtreamStream>? = null
    private val playerEngine: MediaPlayerEngine = WindowsMpvPlayerEngine()
    fun playNextEpisode() {
        val current = playbackSession ?: return
        val series = current.series ?: return
        val next = current.nextEpisode ?: return
        // Save the current episode before switching so its progress is stored first.
        saveCurrentPlaybackProgress()
        // Resume only from progress marked resumable; otherwise start at 0.
        val resume = iptvSession
            ?.let { session -> BelvaLinIptvStateStore.loadEpisodeProgress(session, next.id) }
            ?.takeIf { progress -> progress.resumable }
            ?.positionMs ?: 0L
        playEpisode(
            series = series,
            episodes = current.episodeQueue,
            episode = next,
            startPositionMs = resume
        )
    }

    fun movieProgress(movieId: String): BelvaLinIptvStateStore.PlaybackProgress? {
        val session = iptvSession ?: return null
        return BelvaLinIptvStateStore.loadMovieProgress(session, movieId)
    }

    fun allMovieProgress(): Map<String, BelvaLinIptvStateStore.PlaybackProgress> {
        return iptvSession?.let(BelvaLinIptvStateStore::loadAllMovieProgress).orEmpty()
    }

    fun allEpisodeProgress(): List<BelvaLinIptvStateStore.PlaybackProgress> {
        return iptvSession?.let(BelvaLinIptvStateStore::loadAllEpisodeProgress).orEmpty()
    }

    fun watchedMovieIds(): Set<String> {
        return allMovieProgress().values
            .filter { it.watched }
            .mapTo(mutableSetOf()) { it.itemId }
    }

    fun movieInProgressIds(): Set<String> {
        return allMovieProgress().values
            .filter { it.resumable }
            .mapTo(mutableSetOf()) { it.itemId }
    }

    fun watchedSeriesIds(): Set<String> {
        return iptvSession?.let(BelvaLinIptvStateStore::loadWatchedSeriesIds).orEmpty()
    }

    fun seriesInProgressIds(): Set<String> {
        return allEpisodeProgress()
            .asSequence()
            .filter { progress ->
                when {
                    progress.resumable -> true
                    // A recorded episode with no watch time is never in progress, and one with a
                    // known duration counts only when resumable.
                    progress.lastWatchedEpochMs <= 0L -> false
                    progress.durationMs > 0L -> false
                    else -> (System.currentTimeMillis() - progress.lastWatchedEpochMs) <= 4L * 60L * 60L * 1000L
                }
            }
            .mapNotNull { progress ->
                progress.source.removePrefix("series:").takeIf { it.isNotBlank() }
            }
            .toSet()
    }

    fun episodeProgress(episodeId: String): BelvaLinIptvStateStore.PlaybackProgress? {
        val session = iptvSession ?: return null
        return BelvaLinIptvStateStore.loadEpisodeProgress(session, episodeId)
    }

    fun seriesProgress(seriesId: String): Map<String, BelvaLinIptvStateStore.PlaybackProgress> {
        return iptvSession?.let { session -> BelvaLinIptvStateStore.loadSeriesProgress(session, seriesId) }.orEmpty()
    }

    fun toggleMovieWatched(movieId: String) {
        val session = iptvSession ?: return
        val current = BelvaLinIptvStateStore.loadMovieProgress(session, movieId)
        // A movie with no stored progress counts as unwatched, so the first toggle marks it
        // watched.
        BelvaLinIptvStateStore.setMovieWatched(session, movieId, current?.watched != true)
        // Bumping the revision signals that stored progress changed.
        playbackProgressRevision += 1
    }

    fun setEpisodeWatched(
        series: XtreamSeries,
        episode: XtreamEpisode,
        watched: Boolean
    ) {
        val session = iptvSession ?: return
        BelvaLinIptvStateStore.setEpisodeWatched(session, series, episode, watched)
        playbackProgressRevision += 1
    }

    fun setSeriesWatched(
        series: XtreamSeries,
        episodes: List<XtreamEpisode>,
        watched: Boolean
    ) {
        val session = iptvSession ?: return
        if (watched) {
            BelvaLinIptvStateStore.markSeriesWatched(session, series, episodes)
        } else {
            BelvaLinIptvStateStore.markSeriesUnwatched(session, series.id)
        }
        playbackProgressRevision += 1
    }

    fun syncSeriesWatchedState(seriesId: String, episodes: List<XtreamEpisode>) {
        val session = iptvSession ?: return
        // This guard matters because all() on an empty list is true and would mark the series
        // watched.
        if (episodes.isEmpty()) return
        val progressByEpisode = BelvaLinIptvStateStore.loadSeriesProgress(session, seriesId)
        val allEpisodesWatched = episodes.all { episode -> progressByEpisode[episode.id]?.watched == true }
        val wasMarked = BelvaLinIptvStateStore.loadWatchedSeriesIds(session).contains(seriesId)
        // Write and bump the revision only when the stored mark disagrees, so repeated syncs cause
        // no change.
        if (allEpisodesWatched != wasMarked) {
            BelvaLinIptvStateStore.setSeriesWatched(session, seriesId, allEpisodesWatched)
            playbackProgressRevision += 1
        }
    }

    fun saveCurrentPlaybackProgress() {
        val session = playbackSession ?: return
        // Read the player state once so position and duration come from the same snapshot.
        val snapshot = playerEngine.state
        when (session.type) {
            DesktopPlaybackType.MOVIE -> {
                val iptv = iptvSession ?: return
                val movie = session.movie ?: return
                BelvaLinIptvStateStore.saveMovieProgress(
                    session = iptv,
                    movie = movie,
                    positionMs = snapshot.positionMs,
                    durationMs = snapshot.durationMs
                )
                playbackProgressRevision += 1
            }
            DesktopPlaybackType.EPISODE -> {
                val iptv = iptvSession ?: return
                val series = session.series ?: return
                val episode = session.episode ?: return
                BelvaLinIptvStateStore.saveEpisodeProgress(
                    session = iptv,
                    series = series,
                    episode = episode,
                    positionMs = snapshot.positionMs,
                    durationMs = snapshot.durationMs
                )
                playbackProgressRevision += 1
            }
            // Media server progress is reported to the server and not stored locally, so the
            // revision is not bumped.
            DesktopPlaybackType.MEDIA_SERVER -> {
                val mediaServer = mediaServerSession ?: return
                val item = session.mediaServerItem ?: return
                val playSessionId = session.mediaServerPlaySessionId ?: return
                MediaServerClient.reportPlaybackProgress(
                    session = mediaServer,
                    item = item,
                    playSessionId = playSessionId,
                    positionMs = snapshot.positionMs,
                    paused = snapshot.status == PlayerStatus.PAUSED
                )
            }
            // Live TV has no position to save.
            DesktopPlaybackType.LIVE_TV -> Unit
        }
    }

    fun showPlaybackPlayer() {
        if (playbackSession == null) return
        setPlaybackPresentation(DesktopPlaybackPresentation.PLAYER)
    }

    fun exitPlayerToUi() {
        val session = playbackSession ?: return
        setPlayerWindowFullscreen(false)
        // A temporary live group ends playback entirely, which also restores the normal channel
        // list.
        if (session.type == DesktopPlaybackType.LIVE_TV && temporaryLivePlaybackGroup != null) {
            stopPlayback()
            return
        }
        if (session.type == DesktopPlaybackType.LIVE_TV) {
            // Normal live TV keeps playing in the preview instead of stopping.
            setPlaybackPresentation(DesktopPlaybackPresentation.PREVIEW)
            return
        }
        saveCurrentPlaybackProgress()
        stopPlayback()
    }

    suspend fun refreshLivePlayerEpg(streamId: String) {
        val session = iptvSession ?: return
        setLivePlayerEpgLoading(true)
        val result = XtreamGuideRepository.loadStream(session, streamId)
        // The load suspends, so the channel may change meanwhile. Programmes apply only if the
        // session still shows this stream, and a failed load keeps the old list.
        result.getOrNull()?.let { programmes ->
            if (playbackSession?.mediaId == streamId) setLivePlayerEpg(programmes)
        }
        // If the stream changed, the newer refresh owns the loading flag, so it is left alone.
        if (playbackSession?.mediaId == streamId) setLivePlayerEpgLoading(false)
    }

    fun returnLiveToPreview() {
        val session = playbackSession ?: return
        // Only live TV has a preview to return to.
        if (session.type != DesktopPlaybackType.LIVE_TV) return
        setPlaybackPresentation(DesktopPlaybackPresentation.PREVIEW)
        setPlayerWindowFullscreen(false)
    }

    fun updatePlayerWindowFullscreen(fullscreen: Boolean) {
        if (playbackSession == null) return
        setPlayerWindowFullscreen(fullscreen)
    }

    fun updateMultiViewWindowFullscreen(fullscreen: Boolean) {
        setMultiViewWindowFullscreen(fullscreen)
    }

    fun updateLivePreviewBounds(bounds: Rect) {
        setLivePreviewBounds(bounds)
    }

    fun clearLivePreviewBounds() {
        setLivePreviewBounds(null)
    }

    fun stopPlayback() {
        // Report the stop while playbackSession still holds the item and play session id.
        if (playbackSession?.type == DesktopPlaybackType.MEDIA_SERVER) {
            reportMediaServerPlaybackStopped()
        }
        playerEngine.stop()
        playbackSession = null
        restoreNormalLiveGroup()
        setPlaybackPresentation(DesktopPlaybackPresentation.PREVIEW)
        setPlayerWindowFullscreen(false)
        setLivePlayerEpg(emptyList())
        setLivePlayerEpgLoading(false)
    }

    private fun restoreNormalLiveGroup() {
        // The saved list is restored only while a temporary group is active. Both fields are
        // always cleared.
        if (temporaryLivePlaybackGroup != null) {
            liveStreamsBeforeTemporaryGroup?.let(::setLiveStreams)
        }
        temporaryLivePlaybackGroup = null
        liveStreamsBeforeTemporaryGroup = null
    }

    fun close() {
        playerEngine.close()
    }
}
