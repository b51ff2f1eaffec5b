package uk.co.belvalin.desktop.ui.screens

import androidx.compose.runtime.MutableState
import uk.co.belvalin.desktop.core.DesktopPlaybackType
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.iptv.XtreamStream

/**
 * Click handler for one channel row. selectedStream is the selection captured when the handler was
 * built.
 */
private class TuneLiveChannel(
    private val stream: XtreamStream,
    private val selectedStream: XtreamStream?,
    private val state: BelvaLinDesktopState,
    private val selectedChannelId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        val isSelectedChannel = stream.id == selectedStream?.id
        val isPreviewingChannel =
            state.playbackSession?.type == DesktopPlaybackType.LIVE_TV &&
                state.playbackSession?.mediaId == stream.id
        // The selection updates on every click. Both checks above were read before this change.
        selectedChannelId.value = stream.id
        // A second click on the channel already previewing opens the full player.
        if (isSelectedChannel && isPreviewingChannel) {
            state.showPlaybackPlayer()
        } else {
            state.playLive(stream)
        }
    }
}
