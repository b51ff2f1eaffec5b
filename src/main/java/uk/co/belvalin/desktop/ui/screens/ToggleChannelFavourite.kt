/*
 * Forwards a favourite toggle for a live channel to the desktop state. Because the function is
 * suspend, it must run inside a coroutine.
 */
package uk.co.belvalin.desktop.ui.screens

import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.iptv.XtreamStream

private suspend fun toggleChannelFavourite(
    state: BelvaLinDesktopState,
    channel: XtreamStream,
) {
    // Delegates to state, passing the whole channel rather than its id.
    state.toggleChannelFavourite(channel)
}
