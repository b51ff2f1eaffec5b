package uk.co.belvalin.desktop.ui.screens

import androidx.compose.runtime.MutableState
import uk.co.belvalin.desktop.core.BelvaLinDesktopState

private suspend fun RequestedChannelSelection(
    state: BelvaLinDesktopState,
    selectedChannelIdState: MutableState<String?>,
) {
    // Only a channel present in the loaded live streams is selected; otherwise the selection stays
    // unchanged.
    val requestedChannelId = state.consumeRequestedLiveChannelId()
    if (requestedChannelId != null && state.liveStreams.any { it.id == requestedChannelId }) {
        selectedChannelIdState.value = requestedChannelId
    }
}
