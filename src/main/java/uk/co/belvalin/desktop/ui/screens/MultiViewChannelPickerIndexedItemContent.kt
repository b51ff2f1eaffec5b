package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import uk.co.belvalin.desktop.data.iptv.XtreamEpgProgramme
import uk.co.belvalin.desktop.data.iptv.XtreamStream

internal class MultiViewChannelPickerIndexedItemContent(
    private val items: List<Any>,
    private val selectedStreamIds: Set<String>,
    private val onSelect: (XtreamStream) -> Unit,
    private val programmesByStreamId: MutableState<Map<String, List<XtreamEpgProgramme>>>,
    private val nowEpochSeconds: MutableLongState,
    private val previewStream: MutableState<XtreamStream?>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        var dirty = changed
        if (changed and 6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        if (changed and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Same rule as the category list: a masked value of 146 lets an unchanged row be skipped.
        if (composer.shouldExecute(dirty and 0x93 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2039820996,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)",
                )
            }
            // Throws ClassCastException if items holds anything other than XtreamStream.
            val stream = items[index] as XtreamStream
            val changedItem = (dirty and 0xe) or (dirty and 0x70)
            composer.startReplaceGroup(-49320647)
            sourceInformation(
                composer,
                "CN(index,channel)*914@41900L27,915@41971L21,909@41582L440:MultiViewScreen.kt#93k8ry",
            )
            // A stream with no entry in the map gets an empty list, not null; reading both states
            // makes the row recompose when the programmes or the clock change.
            val title = currentProgramme(
                programmesByStreamId.value[stream.id].orEmpty(),
                nowEpochSeconds.longValue,
            )?.title
            // Selection is matched by id, so a different instance with the same id still shows as
            // selected.
            val selected = stream.id in selectedStreamIds

            // Preview handler is remembered per channel instance.
            sourceInformationMarkerStart(composer, -1387050765, "CC(remember):MultiViewScreen.kt#9igjgp")
            val previewInvalid = (changedItem and 0x380 xor 0x180) > 256 && composer.changedInstance(stream) ||
                changedItem and 0x180 == 256
            val cachedPreview = composer.rememberedValue()
            // Composer.Empty means this slot has nothing remembered yet, so a new preview action
            // is built.
            val onPreview = if (!previewInvalid && cachedPreview != Composer.Empty) {
                cachedPreview
            } else {
                MultiViewChannelPreviewAction(stream, previewStream)
                    .also { composer.updateRememberedValue(it) }
            } as () -> Unit
            sourceInformationMarkerEnd(composer)

            // Select handler is remembered per callback and channel instance.
            sourceInformationMarkerStart(composer, -1387048499, "CC(remember):MultiViewScreen.kt#9igjgp")
            // onSelect is part of the check, so a cached action never keeps calling an outdated
            // callback.
            val selectInvalid = composer.changed(onSelect) or
                ((changedItem and 0x380 xor 0x180) > 256 && composer.changedInstance(stream) ||
                    changedItem and 0x180 == 256)
            // Remembered values are read back by position, so reordering these two blocks would
            // hand each one the other's cached action.
            val cachedSelect = composer.rememberedValue()
            val onSelectChannel = if (!selectInvalid && cachedSelect != Composer.Empty) {
                cachedSelect
            } else {
                MultiViewChannelSelectAction(onSelect, stream)
                    .also { composer.updateRememberedValue(it) }
            } as () -> Unit
            sourceInformationMarkerEnd(composer)

            // The row number is 1-based: the item at index 0 shows 1.
            MultiViewChannelRow(
                index + 1,
                stream,
                title,
                selected,
                onPreview,
                onSelectChannel,
                composer,
                0x70 and (changedItem shr 3),
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
