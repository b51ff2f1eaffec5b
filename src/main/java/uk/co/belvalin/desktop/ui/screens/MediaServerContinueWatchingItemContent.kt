package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.mediaserver.MediaServerResumeItem

class MediaServerContinueWatchingItemContent(
    private val items: List<Any>,
    private val state: BelvaLinDesktopState,
    private val coroutineScope: CoroutineScope,
) {
    @Composable
    fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // Throws ClassCastException unless every element of items is a MediaServerResumeItem.
        val item = items[index] as MediaServerResumeItem
        // Playback is started in a coroutine so the click handler returns immediately
        val onPlay = remember<() -> Unit>(coroutineScope, state, item) {
            { coroutineScope.launch { state.playMediaServerResumeItem(item) } }
        }
        // onPlay keeps the same lambda until coroutineScope, state or item changes; each click
        // launches its own coroutine.
        MediaServerResumeCard(state, item, onPlay)
    }
}
