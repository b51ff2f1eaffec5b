/*
 * Callback that passes its fixed channel to the given selection handler when invoked.
 */
package uk.co.belvalin.desktop.ui.screens

import uk.co.belvalin.desktop.data.iptv.XtreamStream

internal class MultiViewChannelSelectAction(
    private val onSelect: (XtreamStream) -> Unit,
    private val channel: XtreamStream,
) : () -> Unit {
    override fun invoke() {
        onSelect(channel)
    }
}
