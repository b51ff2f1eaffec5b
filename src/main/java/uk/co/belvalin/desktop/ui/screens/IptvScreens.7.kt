package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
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
import uk.co.belvalin.desktop.ui.components.RemoteArtwork
import uk.co.belvalin.desktop.ui.theme.BelvaLinColors
import uk.co.belvalin.desktop.ui.theme.BelvaLinThemedColor

/**
 * One 59dp channel row: a side marker, the channel id, artwork, name, currently-airing
 * programme title, a LIVE tag and a chevron. Hovered, focused or selected rows get a
 * tinted background and a strong panel border.
 */
@Composable
private fun IptvChannelRow(
    channel: XtreamStream,
    selected: Boolean,
    programmeTitle: String?,
    onClick: () -> Unit,
) {
    // The same remembered source must feed both hoverable and collectIsHoveredAsState, or hover is
    // never reported.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // Track keyboard focus separately from hover so a focused row is highlighted too.
    var focused by remember { mutableStateOf(false) }
    // Any one of hover, keyboard focus or selection is enough to highlight the row and its side
    // marker.
    val active = hovered || focused || selected

    // Modifier order matters here. onFocusChanged sits ahead of clickable and focusable so it sees
    // their focus. clip comes before background so the tint follows the rounded corners. padding
    // comes last so the highlight and border span the full row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(59.dp)
            .onFocusChanged { focused = it.isFocused }
            .hoverable(interactionSource = interaction)
            .clip(RoundedCornerShape(2.dp))
            .background(if (active) BelvaLinThemedColor(0x5635536A) else BelvaLinThemedColor(0x10162B3B))
            .border(
                if (active) 1.dp else 0.dp,
                if (active) BelvaLinColors.panelBorderStrong else Color.Transparent,
                RoundedCornerShape(2.dp),
            )
            .clickable(onClick = onClick)
            .focusable()
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.width(3.dp).height(34.dp)
                .background(if (active) BelvaLinColors.brandBlue else BelvaLinThemedColor(0x304D8DAD)),
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text = channel.id,
            color = BelvaLinColors.textMuted,
            fontSize = 9.sp,
            maxLines = 1,
        )
        Spacer(Modifier.width(12.dp))
        // Fit keeps the whole logo visible inside the 38dp square rather than cropping it.
        RemoteArtwork(
            url = channel.iconUrl,
            contentDescription = channel.name,
            modifier = Modifier
                .size(38.dp)
                .clip(RoundedCornerShape(2.dp)),
            contentScale = ContentScale.Fit,
            fallbackMark = "TV",
        )
        Spacer(Modifier.width(13.dp))
        // A fixed name width keeps the programme column aligned across rows. Longer names are cut
        // with an ellipsis.
        Text(
            text = channel.name,
            modifier = Modifier.width(280.dp),
            color = BelvaLinColors.textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.width(18.dp))
        // The weight gives this column all leftover width, so LIVE and the chevron stay pinned
        // right. A null title renders as empty text but still holds that space.
        Text(
            text = programmeTitle ?: "",
            modifier = Modifier.weight(1f),
            color = BelvaLinColors.textMuted,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text("LIVE", color = BelvaLinColors.textMuted, fontSize = 10.sp)
        Spacer(Modifier.width(28.dp))
        Text("›", color = BelvaLinColors.textDim, fontSize = 18.sp)
    }
}
