/*
 * Renders the lazy-list row for one episode index. It fetches the episode, its saved progress and
 * whether its id matches the selected one, then passes DetailEpisodeRow callbacks bound to that
 * episode. The scope parameter is not used.
 */
package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import uk.co.belvalin.desktop.data.iptv.BelvaLinIptvStateStore
import uk.co.belvalin.desktop.data.iptv.XtreamEpisode

class EpisodeListItemContent(
    private val items: List<XtreamEpisode>,
    private val progress: Map<String, BelvaLinIptvStateStore.PlaybackProgress?>,
    private val selectedEpisodeId: String?,
    private val onEpisodeClick: (XtreamEpisode) -> Unit,
    private val onToggleWatched: (XtreamEpisode) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val episode = items[index]
        DetailEpisodeRow(
            episode,
            progress[episode.id],
            episode.id == selectedEpisodeId,
            { onEpisodeClick(episode) },
            { onToggleWatched(episode) },
        )
    }
}
