package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.iptv.XtreamStream

private class StreamGridItem(
    private val items: List<XtreamStream>,
    private val scope: CoroutineScope,
    private val state: BelvaLinDesktopState,
    private val onNavigate: (String) -> Unit,
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyGridItemScope, index: Int) {
        val stream = items[index]
        // Every stream card is labelled "Live TV"; clicking passes the stream and onNavigate to
        // liveStreamClick, launched from the captured coroutine scope.
        ExperienceSearchResultCard(stream.name, "Live TV", stream.iconUrl, true) { scope.liveStreamClick(state, stream, onNavigate) }
    }
}
