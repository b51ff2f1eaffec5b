/*
 * Callback that stores its channel in shared Compose state as the stream to preview, replacing any
 * earlier one.
 */
package uk.co.belvalin.desktop.ui.screens

import androidx.compose.runtime.MutableState
import uk.co.belvalin.desktop.data.iptv.XtreamStream

internal class MultiViewChannelPreviewAction(
    private val channel: XtreamStream,
    private val previewStream: MutableState<XtreamStream?>,
) : () -> Unit {
    override fun invoke() {
        previewStream.value = channel
    }
}
