package uk.co.belvalin.desktop.ui.screens

import androidx.compose.runtime.MutableState
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.iptv.XtreamEpgProgramme
import uk.co.belvalin.desktop.data.iptv.XtreamGuideRepository

private suspend fun CategoryGuideLoader(
    state: BelvaLinDesktopState,
    categoryGuideState: MutableState<Map<String, List<XtreamEpgProgramme>>>,
) {
    // Without a session nothing is loaded and the guide state is left as it was.
    val session = state.iptvSession ?: return
    val streams = state.liveStreams
    // With no streams, clear the guide so programmes from an earlier category aren't shown.
    if (streams.isEmpty()) {
        categoryGuideState.value = emptyMap()
        return
    }
    val categoryId = state.selectedIptvCategoryId ?: "live"
    // Partial maps are published as they arrive; a failed load ends with an empty map.
    val guide = XtreamGuideRepository.loadCategory(
        session = session,
        categoryId = categoryId,
        streams = streams,
        onProgress = { update -> categoryGuideState.value = update.programmesByStreamId },
    ).getOrNull()
    categoryGuideState.value = guide?.programmesByStreamId ?: emptyMap()
}
