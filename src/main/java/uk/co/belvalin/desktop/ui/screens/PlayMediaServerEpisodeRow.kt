package uk.co.belvalin.desktop.ui.screens

import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.mediaserver.MediaServerEpisode

/**
 * Forwards the chosen episode with the episodes listed after it, unchanged.
 */
private suspend fun playMediaServerEpisodeRow(
    state: BelvaLinDesktopState,
    seriesName: String,
    episode: MediaServerEpisode,
    followingEpisodes: List<MediaServerEpisode>,
) {
    state.playMediaServerEpisode(seriesName, episode, followingEpisodes)
}
