package uk.co.belvalin.desktop.core

import java.util.UUID
import uk.co.belvalin.desktop.data.mediaserver.MediaServerClient
import uk.co.belvalin.desktop.data.mediaserver.MediaServerEpisode
import uk.co.belvalin.desktop.data.mediaserver.MediaServerMediaItem
import uk.co.belvalin.desktop.data.mediaserver.MediaServerPlaybackItem
import uk.co.belvalin.desktop.data.mediaserver.MediaServerResumeItem
import uk.co.belvalin.desktop.data.mediaserver.MediaServerSession
import uk.co.belvalin.desktop.data.mediaserver.WindowsMediaServerCredentialStore
import uk.co.belvalin.desktop.player.MediaPlayerEngine
import uk.co.belvalin.desktop.player.PlaybackRequest
import uk.co.belvalin.desktop.player.WindowsMpvPlayerEngine

class BelvaLinDesktopState {
    private val playerEngine: MediaPlayerEngine = WindowsMpvPlayerEngine()

    fun mediaServerImageUrl(
        itemId: String,
        imageType: String = "Primary",
        imageTag: String? = null,
        maxWidth: Int = 600,
    ): String? {
        val session = mediaServerSession ?: return null
        return MediaServerClient.buildImageUrl(
            session = session,
            itemId = itemId,
            imageType = imageType,
            imageTag = imageTag,
            maxWidth = maxWidth,
            90,
        )
    }

    /**
     * A negative start position is clamped to 0.
     */
    suspend fun playMediaServerItem(item: MediaServerMediaItem, startPositionTicks: Long = item.playbackPositionTicks) {
        openMediaServerPlayback(
            item = MediaServerPlaybackItem(
                id = item.id,
                title = item.name,
                resumePositionMs = startPositionTicks.coerceAtLeast(0L),
                durationMs = item.runTimeTicks,
                type = item.kind.name,
                seriesName = item.seriesName,
                seasonNumber = item.seasonNumber,
                episodeNumber = item.episodeNumber,
            ),
        )
    }

    suspend fun playMediaServerResumeItem(item: MediaServerResumeItem) {
        openMediaServerPlayback(
            item = MediaServerPlaybackItem(
                id = item.id,
                title = item.name,
                resumePositionMs = item.playbackPositionTicks,
                durationMs = item.runTimeTicks,
                type = item.type,
                seriesName = item.seriesName,
                seasonNumber = item.seasonNumber,
                episodeNumber = item.episodeNumber,
            ),
        )
    }

    suspend fun playMediaServerEpisode(
        seriesName: String,
        episode: MediaServerEpisode,
        followingEpisodes: List<MediaServerEpisode> = emptyList(),
    ) {
        openMediaServerPlayback(
            item = episode.toPlaybackItem(seriesName),
            episodeQueue = followingEpisodes.map { it.toPlaybackItem(seriesName) },
        )
    }

    /**
     * Episodes already marked played restart from 0 rather than from their saved position.
     */
    private fun MediaServerEpisode.toPlaybackItem(seriesName: String): MediaServerPlaybackItem =
        MediaServerPlaybackItem(
            id = id,
            title = name,
            resumePositionMs = if (played) 0L else playbackPositionTicks,
            durationMs = runTimeTicks,
            type = "Episode",
            seriesName = seriesName,
            seasonNumber = seasonNumber,
            episodeNumber = indexNumber,
        )

    private suspend fun openMediaServerPlayback(
        item: MediaServerPlaybackItem,
        episodeQueue: List<MediaServerPlaybackItem> = emptyList(),
    ) {
        // Without a signed-in session this returns silently, leaving any current playback
        // untouched and setting no error.
        val session = mediaServerSession ?: return
        // A previous media server session is only reported as stopped; any other kind of playback
        // is stopped outright before the new source is resolved.
        val hadMediaServerSession = playbackSession?.type == DesktopPlaybackType.MEDIA_SERVER
        if (hadMediaServerSession) {
            reportMediaServerPlaybackStopped()
        } else if (playbackSession != null) {
            stopPlayback()
        }

        // Each open gets a fresh play session id, but the id returned with the source is the one
        // kept and reported afterwards.
        val playSessionId = UUID.randomUUID().toString()
        val source = MediaServerClient.resolvePlaybackSource(
            session = session,
            itemId = item.id,
            playSessionId = playSessionId,
        ).getOrElse { throwable ->
            mediaServerError = friendlyMediaServerMessage(throwable)
            // A failed resolve leaves only a readable error message; the player is never opened
            // for this item.
            return
        }
        val playbackItem = item.copy(
            mediaSourceId = source.mediaSourceId,
            playMethod = source.playMethod,
        )
        val request = PlaybackRequest(
            url = source.url,
            title = playbackItem.displayTitle,
            subtitle = playbackItem.displaySubtitle ?: session.provider.displayName,
            resumePositionMs = playbackItem.resumePositionMs,
            durationMs = playbackItem.durationMs,
            // Only set when the server offers a usable fallback stream
            fallbackFromMs = source.fallbackUrl?.takeIf { it.isNotBlank() }?.let { 15_000L },
            isHlsFallback = false,
        )
        // The session is stored before the engine opens, so the state already describes the new
        // item while it loads.
        playbackSession = DesktopPlaybackSession(
            type = DesktopPlaybackType.MEDIA_SERVER,
            id = playbackItem.id,
            title = playbackItem.displayTitle,
            subtitle = playbackItem.displaySubtitle ?: session.provider.displayName,
            request = request,
            mediaServerItem = playbackItem,
            mediaServerEpisodeQueue = episodeQueue,
            mediaServerPlaySessionId = source.playSessionId,
            mediaServerPlaybackReason = source.playbackDecision,
            mediaServerFallbackUrl = source.fallbackUrl,
            mediaServerFallbackPlayMethod = source.fallbackPlayMethod,
        )
        playbackPresentation = DesktopPlaybackPresentation.PLAYER
        playerWindowFullscreen = false
        playerEngine.open(request)
        // Start is reported only after the engine has been asked to open the request.
        MediaServerClient.reportPlaybackStart(
            session = session,
            item = playbackItem,
            playSessionId = source.playSessionId,
            positionTicks = playbackItem.resumePositionMs,
        )
    }

    suspend fun playNextMediaServerEpisode() {
        val session = playbackSession ?: return
        if (session.type != DesktopPlaybackType.MEDIA_SERVER) return
        val next = session.nextMediaServerEpisode ?: return
        // drop(1) carries on the queue after its first entry; an empty queue stays empty.
        val remaining = session.mediaServerEpisodeQueue.drop(1)
        // Progress is saved first, because opening the next episode replaces the playback session.
        saveCurrentPlaybackProgress()
        openMediaServerPlayback(next, episodeQueue = remaining)
    }

    fun canActivateMediaServerFallback(): Boolean {
        val session = playbackSession ?: return false
        return session.type == DesktopPlaybackType.MEDIA_SERVER &&
            !session.mediaServerFallbackActivated &&
            !session.mediaServerFallbackUrl.isNullOrBlank()
    }

    fun activateMediaServerFallback(): Boolean {
        val session = playbackSession ?: return false
        // These repeated checks give non-null, non-blank values to work with.
        if (!canActivateMediaServerFallback()) return false
        val fallbackUrl = session.mediaServerFallbackUrl?.takeIf { it.isNotBlank() } ?: return false
        val item = session.mediaServerItem ?: return false
        // Resumes from the later of the live position and the saved one, e.g. 42_000 and 30_000
        // give 42_000.
        val resumeMs = maxOf(playerEngine.state.positionMs, item.resumePositionMs).coerceAtLeast(0L)
        // A missing or blank fallback method is treated as "Transcode".
        val fallbackPlayMethod = session.mediaServerFallbackPlayMethod?.takeIf { it.isNotBlank() } ?: "Transcode"
        val playbackItem = item.copy(playMethod = fallbackPlayMethod)
        // Clearing fallbackFromMs and setting mediaServerFallbackActivated means the fallback can
        // be switched to only once per session.
        val request = session.request.copy(
            url = fallbackUrl,
            resumePositionMs = resumeMs,
            fallbackFromMs = null,
        )
        playbackSession = session.copy(
            request = request,
            mediaServerItem = playbackItem,
            mediaServerFallbackActivated = true,
            mediaServerPlaybackReason = "Direct playback failed • server fallback",
        )
        playerEngine.open(request)
        return true
    }

    fun disconnectMediaServer() {
        // Only media server playback is stopped here, before the stored credentials and state are
        // cleared.
        if (playbackSession?.type == DesktopPlaybackType.MEDIA_SERVER) {
            stopPlayback()
        }
        WindowsMediaServerCredentialStore.clear()
        clearMediaServerState(clearSession = true)
        mediaServerError = null
        mediaServerProgress = null
        mediaServerLoading = false
    }

    fun clearMediaServerError() {
        mediaServerError = null
    }
}
