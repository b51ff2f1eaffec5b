package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.iptv.XtreamEpgProgramme
import uk.co.belvalin.desktop.ui.theme.BelvaLinColors

// Live TV screen content: the category sidebar, the channel and details panels and the
// channel list, keeping the selected channel and programme in step with the state.
@Composable
private fun iptvLiveTvContent(
    state: BelvaLinDesktopState,
    onNavigate: (String) -> Unit,
    categoryGuide: MutableState<Map<String, List<XtreamEpgProgramme>>>,
    nowSeconds: MutableLongState,
    scope: CoroutineScope,
) {
    if (state.iptvSession == null) {
        IptvConnectRequired(onNavigate)
        return
    }
    val liveCategories = state.liveCategoriesForDisplay
    // indexOfFirst gives -1 when the stored category id is not in the list, so this falls back to
    // the first category. On an empty list, getOrNull(0) makes selectedCategory null.
    val selectedCategoryIndex = liveCategories.indexOfFirst { category -> category.id == state.selectedIptvCategoryId }.coerceAtLeast(0)
    val selectedCategory = liveCategories.getOrNull(selectedCategoryIndex)
    val selectedIptvCategoryId = state.selectedIptvCategoryId
    val liveStreams = state.liveStreams
    // Keyed on the category id and the stream list, so switching category or reloading streams
    // resets the selection. It keeps the active live stream only if it is in the current list,
    // otherwise the first stream, or null when the list is empty.
    val selectedChannelId = remember(selectedIptvCategoryId, liveStreams) {
        mutableStateOf(state.activeLiveStream?.id?.takeIf { id -> state.liveStreams.any { it.id == id } } ?: state.liveStreams.firstOrNull()?.id)
    }
    val playbackMediaId = state.playbackSession?.mediaId
    // The playing item takes over the selection only when it is in the current list. Playback from
    // another category leaves the selection alone.
    LaunchedEffect(playbackMediaId, state.liveStreams) {
        if (state.liveStreams.any { it.id == playbackMediaId } && selectedChannelId.value != playbackMediaId) {
            selectedChannelId.value = playbackMediaId
        }
    }
    // Fills an empty selection with the first stream once the list has entries.
    LaunchedEffect(selectedIptvCategoryId, state.liveStreams) {
        if (selectedChannelId.value == null) {
            selectedChannelId.value = state.liveStreams.firstOrNull()?.id
        }
    }
    // An empty list clears the guide, so programmes from the previous category are not shown
    // against no channels.
    LaunchedEffect(selectedIptvCategoryId, state.liveStreams) {
        if (state.liveStreams.isEmpty()) {
            categoryGuide.value = emptyMap()
        }
    }

    // A selected id missing from the list falls back to the first stream. This is null only when
    // the list is empty.
    val selectedChannel = state.liveStreams.firstOrNull { it.id == selectedChannelId.value } ?: state.liveStreams.firstOrNull()
    val selectedProgrammes = selectedChannel?.let { categoryGuide.value[it.id].orEmpty() }.orEmpty()
    // The programme airing right now on the selected channel
    val selectedProgramme = selectedProgrammes.firstOrNull {
        // The interval is half-open, so a programme running 100–200 is not current at now = 200.
        // The one starting at 200 is.
        val now = nowSeconds.longValue
        it.startEpochSeconds <= now && now < it.endEpochSeconds
    }
    // This is the first later programme in list order, not necessarily the earliest start. It is
    // null when nothing is airing now.
    val selectedNextProgramme = selectedProgramme?.let { current ->
        selectedProgrammes.firstOrNull { it.startEpochSeconds >= current.endEpochSeconds }
    }

    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        IptvCategorySidebar(
            title = "CATEGORIES",
            count = liveCategories.size.toString(),
            categories = liveCategories,
            selectedId = selectedIptvCategoryId,
            onSelect = { category -> selectCategory(scope, state, category) },
            modifier = Modifier
                .width(225.dp)
                .fillMaxHeight(),
        )
        Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(230.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Each layout pass reports this panel's bounds within the root, with both flags
                // following playbackOpen.
                IptvPanel(
                    modifier = Modifier
                        .width(410.dp)
                        .fillMaxHeight()
                        .onGloballyPositioned { position ->
                            publishPlaybackBounds(
                                enabled = state.playbackOpen,
                                playbackVisible = state.playbackOpen,
                                immersive = false,
                                bounds = position.boundsInRoot(),
                            )
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    liveTvChannelPanel(state, selectedChannel)
                }
                IptvPanel(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                ) {
                    liveTvDetailsPanel(
                        category = selectedCategory,
                        state = state,
                        selectedProgramme = selectedProgramme,
                        selectedNextProgramme = selectedNextProgramme,
                        selectedChannel = selectedChannel,
                        scope = scope,
                        nowSeconds = nowSeconds,
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = selectedCategory?.name ?: "Channels",
                    color = BelvaLinColors.textPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.weight(1f))
                // This shows the loaded count for the category beside the overall live channel
                // count from the content status.
                Text(
                    text = "${state.liveStreams.size} channels  •  ${formatCount(state.iptvContentStatus?.liveChannelCount)} total",
                    color = BelvaLinColors.textMuted,
                    fontSize = 11.sp,
                )
            }
            Spacer(Modifier.height(8.dp))
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                liveTvChannelList(
                    state = state,
                    selectedChannel = selectedChannel,
                    selectedChannelId = selectedChannelId,
                    scope = scope,
                    categoryGuide = categoryGuide,
                    nowSeconds = nowSeconds,
                    scope2 = this,
                )
            }
        }
    }
}
