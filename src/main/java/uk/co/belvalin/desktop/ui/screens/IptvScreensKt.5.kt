package uk.co.belvalin.desktop.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.belvalin.desktop.data.iptv.XtreamCategory
import uk.co.belvalin.desktop.data.iptv.XtreamChannel
import uk.co.belvalin.desktop.ui.theme.BelvaLinColors

/**
 * Lists categories under a title and count header. The selected flag is an id match, and onSelect
 * is passed unchanged to each item.
 */
@Composable
private fun IptvCategorySidebar(
    title: String,
    count: String,
    categories: List<XtreamCategory>,
    selectedId: String,
    onSelect: (XtreamCategory) -> Unit,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        color = BelvaLinColors.surface,
        border = BorderStroke(1.dp, BelvaLinColors.separator)
    ) {
        Column(Modifier.fillMaxSize().padding(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, color = BelvaLinColors.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp)
                // The weighted spacer pushes the count to the right edge of the header.
                Spacer(Modifier.weight(1f))
                Text(count, color = BelvaLinColors.textMuted, fontSize = 11.sp)
            }
            Spacer(Modifier.height(10.dp))
            LazyColumn(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                // Keys must be unique within categories because LazyColumn rejects duplicate keys.
                // Selection also compares ids, so if selectedId matches no category, no item is
                // marked selected.
                items(categories, key = { it.id }) { cat ->
                    IptvCategorySidebarItem(cat, cat.id == selectedId, onSelect)
                }
            }
        }
    }
}

/**
 * One channel entry, where the whole card is the play target.
 */
@Composable
private fun IptvChannelRow(
    channel: XtreamChannel,
    streamUrl: String,
    onPlay: () -> Unit
) {
    // Focus is local to this row and is set by onFocusChanged below. It drives the 1% scale-up,
    // the accent tint at 24% alpha, the accent border, and full text and icon opacity.
    var focused by remember { mutableStateOf(false) }
    val scale by animateFloatAsState(if (focused) 1.01f else 1f, label = "iptv_row_tv_focus_scale")
    val highlight by animateColorAsState(
        when {
            focused -> BelvaLinColors.accent.copy(alpha = 0.24f)
            else -> BelvaLinColors.surface
        },
        label = "iptv_row_tv_focus_highlight"
    )
    // The card is disabled while streamUrl is blank, so onPlay never fires for a channel without a
    // stream address.
    Card(
        onClick = onPlay,
        enabled = streamUrl.isNotBlank(),
        colors = CardDefaults.cardColors(containerColor = highlight),
        border = BorderStroke(1.dp, if (focused) BelvaLinColors.accentHover else BelvaLinColors.separator),
        modifier = Modifier
            .fillMaxWidth()
            .scale(scale)
            .onFocusChanged { state -> focused = state.isFocused }
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            CoverArtImage(
                url = channel.displayIcon(),
                title = channel.displayName(),
                modifier = Modifier.size(52.dp),
                width = 64,
                height = 64
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(channel.displayName(), color = if (focused) BelvaLinColors.textPrimary else BelvaLinColors.textPrimary.copy(alpha = 0.92f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Blank EPG ids show the placeholder instead. Longer ids are cut to their first 24
                // characters, so a 30-character id shows only 24, plus any ellipsis if the row is
                // too narrow.
                Text(
                    "${channel.epgChannelId.takeIf(String::isNotBlank)?.take(24) ?: "No EPG id"}",
                    color = BelvaLinColors.textMuted,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Icon(Icons.Rounded.PlayArrow, null, tint = if (focused) BelvaLinColors.textSecondary else BelvaLinColors.textSecondary.copy(alpha = 0.82f), modifier = Modifier.size(22.dp))
        }
    }
}
