package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.mediaserver.MediaServerMediaItem
import uk.co.belvalin.desktop.data.mediaserver.MediaServerMediaKind

private class MediaGridItem(
    private val items: List<MediaServerMediaItem>,
    private val state: BelvaLinDesktopState,
    private val selectedMediaServerItem: MutableState<MediaServerMediaItem?>,
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // The when is exhaustive, so adding a MediaServerMediaKind fails compilation until it gets
        // a label.
        val type =
            when (item.kind) {
                MediaServerMediaKind.MOVIE -> "Movie"
                MediaServerMediaKind.SERIES -> "Show"
                MediaServerMediaKind.VIDEO -> "Video"
                MediaServerMediaKind.EPISODE -> "Episode"
                MediaServerMediaKind.OTHER -> "Media"
            }
        ExperienceSearchResultCard(
            item.name,
            listOfNotNull(type, item.productionYear?.toString()).joinToString("  •  "),
            state.mediaServerImageUrl(item.id, "Primary", item.primaryImageTag, 600),
            false,
            { selectedMediaServerItem.value = item },
        )
    }
}
