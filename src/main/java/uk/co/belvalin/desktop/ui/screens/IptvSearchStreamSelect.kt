package uk.co.belvalin.desktop.ui.screens

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.core.BelvaLinSection
import uk.co.belvalin.desktop.data.iptv.XtreamStream

private class IptvSearchStreamSelect(
    private val scope: CoroutineScope,
    private val stream: XtreamStream,
    private val state: BelvaLinDesktopState,
    private val onNavigate: (BelvaLinSection) -> Unit,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // A blank categoryId skips selection and keeps the current category. Playback and
            // navigation run in either case, after any selection.
            if (stream.categoryId.isNotBlank()) state.selectIptvCategory(stream.categoryId)
            state.playLive(stream, true)
            onNavigate(BelvaLinSection.LIVE_TV)
        }
    }
}
