package uk.co.belvalin.desktop.ui.screens

import androidx.compose.runtime.MutableState
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.iptv.XtreamEpgProgramme
import uk.co.belvalin.desktop.data.iptv.XtreamGuideRepository
import uk.co.belvalin.desktop.data.iptv.XtreamSession

/**
 * Loads the guide for the current live channels. It publishes partial results while the load runs
 * and the final map when it ends.
 */
private suspend fun loadIptvTvGuide(
    state: BelvaLinDesktopState,
    session: XtreamSession,
    guide: MutableState<Map<String, List<XtreamEpgProgramme>>>,
    selectedChannelId: MutableState<String?>,
    guideLoading: MutableState<Boolean>,
    guideProgress: MutableState<Pair<Int, Int>>,
) {
    val channels = state.liveStreams
    // With no channels it returns before the loading flag or progress is set.
    if (channels.isEmpty()) {
        guide.value = emptyMap()
        return
    }
    // Keeps the selection valid. If it is unset or no longer among the channels, it falls back to
    // the first channel.
    if (selectedChannelId.value == null || channels.none { it.id == selectedChannelId.value }) {
        selectedChannelId.value = channels.firstOrNull()?.id
    }
    guideLoading.value = true
    // Progress starts at 0 of the channel count. onProgress then overwrites it with the
    // repository's totals.
    guideProgress.value = 0 to channels.size

    val categoryId = state.selectedIptvCategoryId ?: "live"
    val loaded = XtreamGuideRepository.loadCategory(
        session = session,
        categoryId = categoryId,
        streams = channels,
        preferBulk = true,
        onProgress = { current, total -> guideProgress.value = current to total },
        onPartialUpdate = { partial ->
            guide.value = partial.programmesByStreamId
        },
    ).getOrElse {
        // A failed load leaves an empty guide for the category.
        XtreamGuideRepository.CategoryGuide(
            categoryId = categoryId,
            fetchedAtMillis = System.currentTimeMillis(),
            programmesByStreamId = emptyMap(),
        )
    }
    // The final map replaces any partial map, including the empty one left by a failure.
    guide.value = loaded.programmesByStreamId
    guideLoading.value = false
}
