/*
 * Bundles one desktop playback: the request to play, display metadata, and source records for
 * Xtream or media-server content in separate nullable fields, each with its own queue. Two derived
 * properties choose what plays next, by different rules.
 */
package uk.co.belvalin.desktop.core

import uk.co.belvalin.desktop.data.iptv.XtreamEpisode
import uk.co.belvalin.desktop.data.iptv.XtreamMovie
import uk.co.belvalin.desktop.data.iptv.XtreamSeries
import uk.co.belvalin.desktop.data.mediaserver.MediaServerPlaybackItem
import uk.co.belvalin.desktop.player.PlaybackRequest

data class DesktopPlaybackSession(
    val type: DesktopPlaybackType,
    val mediaId: String,
    val title: String,
    val subtitle: String? = null,
    val artworkUrl: String? = null,
    val request: PlaybackRequest,
    val movie: XtreamMovie? = null,
    val series: XtreamSeries? = null,
    val episode: XtreamEpisode? = null,
    val episodeQueue: List<XtreamEpisode> = emptyList(),
    val mediaServerItem: MediaServerPlaybackItem? = null,
    val mediaServerEpisodeQueue: List<MediaServerPlaybackItem> = emptyList(),
    val mediaServerPlaySessionId: String? = null,
    val mediaServerPlaybackDecision: String? = null,
    val mediaServerFallbackUrl: String? = null,
    val mediaServerFallbackPlayMethod: String? = null,
    val mediaServerFallbackActivated: Boolean = false,
) {
    val nextEpisode: XtreamEpisode?
        get() {
            val currentEpisode = episode ?: return null
            val currentIndex = episodeQueue.indexOfFirst { it.id == currentEpisode.id }
            // With queue [a, b, c] and current b, index 1 is below lastIndex 2, so c follows; the
            // last episode or a missing one (index -1) gives null.
            return if (currentIndex in 0 until episodeQueue.lastIndex) {
                episodeQueue[currentIndex + 1]
            } else {
                null
            }
        }

    /**
     * Takes the queue head directly, with no search for the current item.
     */
    val nextMediaServerEpisode: MediaServerPlaybackItem?
        get() = mediaServerEpisodeQueue.firstOrNull()
}
