package uk.co.belvalin.desktop.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.co.belvalin.desktop.core.DesktopPlaybackType
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.iptv.XtreamStream

private class ChannelClickAction(
    private val channel: XtreamStream,
    private val selectedChannel: XtreamStream?,
    private val state: BelvaLinDesktopState,
    private val scope: CoroutineScope,
    private val selectedChannelIdState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Compared with the selection from before this click, not the value set below.
        val isSelected = channel.id == selectedChannel?.id
        val isPlaying = state.playbackSession?.type == DesktopPlaybackType.LIVE_TV &&
            state.playbackSession?.mediaId == channel.id
        // Set before branching so a delayed preview still sees this channel as current.
        selectedChannelIdState.value = channel.id
        when {
            // With previews off, every click plays fullscreen at once.
            !state.livePreviewEnabled -> state.playLive(channel, openFullscreen = true)
            // Clicking the channel already previewing opens the player instead of restarting
            // playback.
            isSelected && isPlaying -> state.showPlaybackPlayer()
            else -> scope.launch { LivePreviewStarter(state, channel, selectedChannelIdState) }
        }
    }
}
