package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.iptv.XtreamCategory
import uk.co.belvalin.desktop.data.iptv.XtreamEpgProgramme
import uk.co.belvalin.desktop.data.iptv.XtreamStream
import uk.co.belvalin.desktop.ui.theme.BelvaLinColors
import uk.co.belvalin.desktop.ui.theme.BelvaLinThemedColor

// Details pane of the live TV screen: selected channel, category counts and the current EPG entry.
@Composable
private fun LiveTvDetailsPane(
    selectedCategory: XtreamCategory?,
    state: BelvaLinDesktopState,
    selectedProgramme: XtreamEpgProgramme?,
    selectedNextProgramme: XtreamEpgProgramme?,
    selectedChannel: XtreamStream?,
    scope: CoroutineScope,
    nowSeconds: MutableLongState,
) {
    Column(modifier = Modifier.padding(17.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = selectedChannel?.name ?: "Live TV",
                color = BelvaLinColors.textSecondary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The weighted spacer pushes the favourite action and the status label to the right
            // edge.
            Spacer(Modifier.weight(1f))
            // The favourite toggle appears only for a selected channel. The remembered click
            // handler is keyed on the channel, so selecting another channel builds a new handler
            // instead of toggling the old one. The toggle runs in a coroutine on the given scope.
            selectedChannel?.let { channel ->
                IptvPlaybackAction(
                    label = if (state.isChannelFavourite(channel.id)) "★ Favourite" else "☆ Favourite",
                    onClick = remember(scope, state, channel) {
                        { scope.launch { state.toggleChannelFavourite(channel) } }
                    },
                )
                Spacer(Modifier.width(8.dp))
            }
            Text(
                text = "CONNECTED",
                color = BelvaLinColors.success,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.1.sp,
            )
        }
        Spacer(Modifier.height(15.dp))
        Text(
            text = selectedCategory?.name ?: "Live TV",
            color = BelvaLinColors.textPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(8.dp))
        // This counts the loaded liveStreams list, the same list that channelListItems renders.
        Text(
            text = "${state.liveStreams.size} channels in this category",
            color = BelvaLinColors.textMuted,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(4.dp))
        // The account-wide count is passed as null until iptvContentStatus is available.
        Text(
            text = "${formatCount(state.iptvContentStatus?.liveChannelCount)} channels across the full IPTV account",
            color = BelvaLinColors.brandBlue,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The weighted spacer pushes the error or EPG block to the bottom of the pane.
        Spacer(Modifier.weight(1f))
        // A player error takes the place of the whole programme block, so EPG data is hidden while
        // an error is set.
        if (state.playerEngine.state.error != null) {
            Text(
                text = state.playerEngine.state.error!!,
                color = BelvaLinThemedColor(0xFFE4B6BB),
                fontSize = 10.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        } else if (selectedProgramme != null) {
            // Duration is clamped to at least one second so a programme whose end is not after its
            // start cannot divide by zero. For example, start 1000, end 4600 and now 2800 give
            // 1800 / 3600 = 0.5.
            val duration = (selectedProgramme.endEpochSeconds - selectedProgramme.startEpochSeconds).coerceAtLeast(1L)
            // Share of the current programme that has already aired.
            val progress = ((nowSeconds.longValue - selectedProgramme.startEpochSeconds).toFloat() / duration)
                .coerceIn(0f, 1f)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "${formatEpgTime(selectedProgramme.startEpochSeconds)} – ${formatEpgTime(selectedProgramme.endEpochSeconds)}",
                    color = BelvaLinColors.brandBlue,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.weight(1f))
                Text(
                    text = "NOW",
                    color = BelvaLinColors.brandBlueBright,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.height(4.dp))
            Text(
                text = selectedProgramme.title,
                color = BelvaLinColors.textSecondary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(Modifier.height(6.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.dp)
                    .background(BelvaLinThemedColor(0x334D6D84L)),
            ) {
                // The filled bar covers the progress share of the full-width track, so 0.5 fills
                // half of it. Times before the start or after the end pin it at empty or full.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(progress)
                        .fillMaxHeight()
                        .background(BelvaLinColors.brandBlue),
                )
            }
            Spacer(Modifier.height(7.dp))
            Text(
                text = selectedProgramme.description.ifBlank { "Programme information unavailable." },
                color = BelvaLinColors.textDim,
                fontSize = 10.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            // The next-programme line is shown only when a following programme is known.
            selectedNextProgramme?.let { next ->
                Spacer(Modifier.height(5.dp))
                Text(
                    text = "Next ${formatEpgTime(next.startEpochSeconds)}   ${next.title}",
                    color = BelvaLinColors.textMuted,
                    fontSize = 9.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        } else {
            // Shown when there is neither a player error nor a current programme.
            Text(
                text = "EPG loads lazily for the selected category, matching Android.",
                color = BelvaLinColors.textDim,
                fontSize = 10.sp,
            )
        }
    }
}

/**
 * Adds one row per entry of state.liveStreams, keyed by channel id. The keys keep row state
 * attached to the right channel when the list changes. Compose rejects duplicate keys, so ids must
 * be unique within the list.
 */
private fun LazyListScope.channelListItems(
    state: BelvaLinDesktopState,
    selectedChannel: XtreamStream?,
    selectedChannelId: MutableState<Any?>,
    scope: CoroutineScope,
    categoryGuide: MutableState<List<XtreamEpgProgramme>>,
    nowSeconds: MutableLongState,
) {
    items(
        items = state.liveStreams,
        key = { channel -> channel.id },
    ) { channel ->
        ChannelListItem(
            channel = channel,
            selectedChannel = selectedChannel,
            state = state,
            selectedChannelId = selectedChannelId,
            scope = scope,
            categoryGuide = categoryGuide,
            nowSeconds = nowSeconds,
        )
    }
}
