package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.iptv.XtreamStream

class IptvTvGuideItemContent(
    private val items: List<XtreamStream>,
    private val selectedStream: XtreamStream?,
    private val timelineScroll: ScrollState,
    private val state: BelvaLinDesktopState,
    private val guideDelegate: MutableState<Map<String, List<XmltvProgramme>>>,
    private val nowSecondsDelegate: MutableLongState,
    private val windowStartDelegate: MutableLongState,
    private val selectedChannelIdDelegate: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; one past the end throws.
        val stream = items[index]
        // A channel with no guide entry gets an empty list, so its row is still drawn rather than
        // skipped.
        val channelItems = guideDelegate.value[stream.id].orEmpty()
        // The selection handler is kept across recompositions for the same stream, selection and state.
        val onSelect = remember(stream, selectedStream, state) {
            { selectedChannelIdDelegate.value = stream.id }
        }
        // Rows are matched by id, so a null selected stream marks no row. Reading the long states
        // here makes the row recompose when the clock or the window start changes.
        GuideChannelTimelineRow(
            stream = stream,
            items = channelItems,
            isSelected = stream.id == selectedStream?.id,
            nowSeconds = nowSecondsDelegate.longValue,
            windowStartSeconds = windowStartDelegate.longValue,
            timelineScroll = timelineScroll,
            onSelect = onSelect,
        )
    }
}
