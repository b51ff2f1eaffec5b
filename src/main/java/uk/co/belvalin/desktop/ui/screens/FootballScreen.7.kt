package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.belvalin.desktop.data.iptv.XtreamStream
import uk.co.belvalin.desktop.data.sports.SportsChannelResolver
import uk.co.belvalin.desktop.ui.components.RemoteArtwork
import uk.co.belvalin.desktop.ui.theme.BelvaLinColors
import uk.co.belvalin.desktop.ui.theme.BelvaLinThemedColor

/**
 * One clickable row per channel match; activating it passes the match's stream to onPlay.
 */
@Composable
private fun MatchedChannelRow(match: SportsChannelResolver.ChannelMatch, onPlay: (XtreamStream) -> Unit) {
    // remember keeps one interaction source across recompositions; a new instance would lose the
    // hover state.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // Focus is not read from the interaction source, so it is kept as separate state that
    // onFocusChanged updates.
    var focused by remember { mutableStateOf(false) }
    // The row counts as active when hovered by a pointer or focused, so mouse and keyboard users
    // get the same highlight, border and Play colour.
    val active = hovered || focused
    // clip comes before background so the fill takes the 2dp rounded corners; border draws its own
    // shape. onFocusChanged only reports focus from a focus target placed after it in the chain.
    Row(
        Modifier
            .fillMaxWidth()
            .height(58.dp)
            .hoverable(interaction)
            .onFocusChanged { focused = it.isFocused }
            .clip(RoundedCornerShape(2.dp))
            .background(
                if (active) BelvaLinThemedColor(0x554B7695) else BelvaLinColors.panel,
            )
            .border(
                1.dp,
                if (active) BelvaLinColors.panelBorderStrong else BelvaLinColors.panelBorder,
                RoundedCornerShape(2.dp),
            )
            .footballActivate { onPlay(match.stream) }
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Channel logo, with "TV" as the fallback label.
        RemoteArtwork(
            iconUrl = match.stream.iconUrl,
            label = match.stream.name,
            modifier = Modifier.size(38.dp),
            contentScale = ContentScale.Fit,
            emptyLabel = "TV",
        )
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the names the leftover width, so the time range and Play label keep
        // their natural size.
        Column(Modifier.weight(1f)) {
            // One line with ellipsis keeps both texts inside the fixed 58dp row height.
            Text(
                match.stream.name,
                color = BelvaLinColors.textPrimary,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                match.programme.title,
                color = BelvaLinColors.textSecondary,
                fontSize = 9.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Programme start–end time range.
        Text(
            "${formatProgrammeTime(match.programme.startEpochSeconds)}–" +
                formatProgrammeTime(match.programme.endEpochSeconds),
            color = BelvaLinColors.textMuted,
            fontSize = 9.sp,
        )
        Spacer(Modifier.width(14.dp))
        Text(
            "Play  ›",
            color = if (active) Color.White else BelvaLinColors.textSecondary,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
