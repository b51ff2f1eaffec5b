/*
 * The caller sets selectedChannelIdState before calling. The id is compared only after the
 * configured wait, so if a different channel is selected during the delay, this returns without
 * playing.
 */
package uk.co.belvalin.desktop.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.iptv.XtreamStream

internal suspend fun startLivePreview(
    state: BelvaLinDesktopState,
    channel: XtreamStream,
    selectedChannelIdState: MutableState<String?>,
) {
    // Zero or negative delay skips waiting; afterwards play only if this channel is still
    // selected.
    if (state.livePreviewDelayMs > 0L) delay(state.livePreviewDelayMs)
    if (selectedChannelIdState.value == channel.id) state.playLive(channel)
}
