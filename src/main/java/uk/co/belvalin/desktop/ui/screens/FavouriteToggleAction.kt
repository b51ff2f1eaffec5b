/*
 * Wraps toggling one stream's favourite status as a no-argument callback. Invoking it returns at
 * once, and the toggle runs in a coroutine launched on the given scope.
 */
package uk.co.belvalin.desktop.ui.screens

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.iptv.XtreamStream

internal class FavouriteToggleAction(
    private val scope: CoroutineScope,
    private val state: BelvaLinDesktopState,
    private val stream: XtreamStream,
) : Function0<Unit> {
    override fun invoke() {
        scope.launch { state.toggleChannelFavourite(stream) }
    }
}
