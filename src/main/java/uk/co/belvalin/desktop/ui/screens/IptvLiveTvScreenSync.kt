package uk.co.belvalin.desktop.ui.screens

import androidx.compose.runtime.MutableState

import uk.co.belvalin.desktop.core.DesktopPlaybackType
import uk.co.belvalin.desktop.core.BelvaLinDesktopState

// Selects the channel that is currently playing as live TV, if it is in the stream list.
internal fun syncSelectedChannel(state: BelvaLinDesktopState, selectedChannelId: MutableState<String?>) {
    // Null unless a session exists and is live TV.
    val activeId = state.playbackSession?.takeIf { it.type == DesktopPlaybackType.LIVE_TV }?.mediaId
    // With no match, the current selection is left unchanged.
    if (activeId != null && state.liveStreams.any { it.id == activeId }) {
        selectedChannelId.value = activeId
    }
}
