/*
 * Packs playing one favourite stream into a no-argument callback that selects a fixed category,
 * starts live playback and then opens the live TV section.
 */
package uk.co.belvalin.desktop.ui.screens

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.core.BelvaLinSection
import uk.co.belvalin.desktop.data.iptv.XtreamStream

internal class FavouritesPlayAction(
    private val scope: CoroutineScope,
    private val state: BelvaLinDesktopState,
    private val stream: XtreamStream,
    private val onNavigate: (BelvaLinSection) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        // The three steps run in order inside one coroutine, so navigation happens only after both
        // state calls.
        scope.launch {
            state.selectIptvCategory("__belvalin_favourite_channels__")
            state.playLive(stream, true)
            onNavigate(BelvaLinSection.LIVE_TV)
        }
    }
}
