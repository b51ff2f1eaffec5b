package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.coerceIn
import uk.co.belvalin.desktop.ui.components.RemoteArtwork
import uk.co.belvalin.desktop.ui.theme.BelvaLinColors
import uk.co.belvalin.desktop.ui.theme.BelvaLinThemedColor

// Poster card for an IPTV title: artwork, hover and focus highlight, state badges and progress bar.
@Composable
private fun IptvPosterCard(
    title: String,
    artworkUrl: String,
    metadata: String,
    favourite: Boolean,
    watched: Boolean,
    inProgress: Boolean,
    progressFraction: Float,
    onClick: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    var focused by remember { mutableStateOf(false) }
    // Either mouse hover or keyboard focus highlights the card.
    val highlighted = hovered || focused

    // onFocusChanged sits before focusable so it sees the focus state of that focus target.
    Column(
        modifier = Modifier
            .onFocusChanged { focused = it.isFocused }
            .hoverable(interactionSource)
            .clickable(onClick = onClick)
            .focusable(),
    ) {
        Box(
            modifier = Modifier.fillMaxWidth()
                .aspectRatio(0.68f)
                .clip(RoundedCornerShape(2.dp))
                .background(BelvaLinThemedColor(0x3035536AL))
                .border(
                    if (highlighted) 2.dp else 0.dp,
                    if (highlighted) BelvaLinColors.brandBlueBright else Color.Transparent,
                    RoundedCornerShape(2.dp),
                ),
        ) {
            RemoteArtwork(artworkUrl, title, Modifier.fillMaxSize(), ContentScale.Crop)
            if (highlighted) {
                // Drawn after the artwork so the gradient darkens the bottom of the image.
                Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, BelvaLinThemedColor(0x380B1721L)))))
            }
            if (favourite || watched || inProgress) {
                Row(
                    modifier = Modifier.align(Alignment.TopEnd).padding(7.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    if (favourite) {
                        IptvPosterBadge("\u2605")
                    }
                    // Watched wins over in progress, so at most one of those two badges appears
                    // beside the favourite star.
                    if (watched) {
                        IptvPosterBadge("\u2713")
                    } else if (inProgress) {
                        IptvPosterBadge("\u25B6")
                    }
                }
            }
            // The bar shows only for positive progress on an unwatched title, so a watched title
            // never shows partial progress.
            if (progressFraction > 0f && !watched) {
                // The dark track is drawn first so the fill sits on top of it.
                Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().height(4.dp).background(BelvaLinThemedColor(0x77000000L)))
                // The fill width is clamped to 0.02–1, so a small positive progress such as 0.005
                // still shows a 2% sliver and a value above 1 fills the bar.
                Box(Modifier.align(Alignment.BottomStart).fillMaxWidth(progressFraction.coerceIn(0.02f, 1f)).height(4.dp).background(BelvaLinColors.brandBlue))
            }
        }
        Spacer(Modifier.height(7.dp))
        Text(title, color = if (highlighted) BelvaLinColors.textPrimary else BelvaLinColors.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
        // Same precedence as the badges; the label is null when the title is neither watched nor
        // in progress.
        val stateLabel = when { watched -> "\u2713 Watched"; inProgress -> "In Progress"; else -> null }
        // Blank metadata is dropped, so the line may be empty and the text below is then skipped.
        val line = listOfNotNull(stateLabel, metadata.takeIf { it.isNotBlank() }).joinToString("  \u2022  ")
        if (line.isNotBlank()) {
            Text(line, color = if (stateLabel != null) BelvaLinThemedColor(0xFF9BCBEA) else BelvaLinColors.textDim, fontSize = 9.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
    }
}
