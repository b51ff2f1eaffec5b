package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import kotlinx.coroutines.CoroutineScope

import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.iptv.XtreamEpgProgramme
import uk.co.belvalin.desktop.data.iptv.XtreamStream

/**
 * Renders one row of the live TV list by index, showing the channel's current programme from the
 * category guide.
 */
private class IptvLiveTvChannelItem(
    private val items: List<XtreamStream>,
    private val selectedChannel: XtreamStream?,
    private val state: BelvaLinDesktopState,
    private val selectedChannelIdState: MutableState<String>,
    private val scope: CoroutineScope,
    private val categoryGuideState: MutableState<Map<String, List<XtreamEpgProgramme>>>,
    private val nowSecondsState: MutableLongState,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val channel = items[index]
        // With no selected channel the null id never matches, so no row is highlighted.
        val selected = channel.id == selectedChannel?.id
        // A channel missing from the guide gets an empty list and so no current title.
        val guide = categoryGuideState.value[channel.id].orEmpty()
        // Programme airing right now, if the guide has one
        val title = guide.firstOrNull {
            // The end is exclusive: at 1000 a programme running 900–1000 is over and one starting
            // at 1000 is current.
            nowSecondsState.longValue in it.startEpochSeconds until it.endEpochSeconds
        }?.title
        IptvChannelRow(
            channel = channel,
            selected = selected,
            nowPlaying = title,
            onClick = remember(
                channel,
                selectedChannel,
                state,
                selectedChannelIdState,
                scope,
            ) {
                // Built only when a remembered key changes, so clock-driven recompositions reuse
                // the same handler.
                IptvLiveTvChannelClick(channel, selectedChannel, state, scope, selectedChannelIdState)
            },
        )
    }
}
