package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.belvalin.desktop.data.sports.SportsFixtureRepository.SportsLeague
import uk.co.belvalin.desktop.ui.components.RemoteArtwork
import uk.co.belvalin.desktop.ui.theme.BelvaLinColors
import uk.co.belvalin.desktop.ui.theme.BelvaLinThemedColor

// One league's card with its logo, name and country; highlighted while hovered or focused.
@Composable
private fun CompetitionCard(
  league: SportsLeague,
  onClick: (SportsLeague) -> Unit,
) {
  val interaction = remember { MutableInteractionSource() }
  val isHovered by interaction.collectIsHoveredAsState()
  // Hover alone misses keyboard focus, so focus is tracked separately through onFocusChanged
  // below.
  var isFocused by remember { mutableStateOf(false) }
  // Either hover or focus counts as active; this one flag drives the background, border and logo
  // alpha together.
  val active = isHovered || isFocused
  // The click lambda is remembered on league and onClick, so it is rebuilt only when one of them
  // changes.
  Box(
    modifier =
      Modifier.height(106.dp)
        .hoverable(interaction)
        .onFocusChanged { isFocused = it.isFocused }
        .clip(RoundedCornerShape(2.dp))
        .background(if (active) BelvaLinThemedColor(0x554B7695) else BelvaLinColors.panel)
        .border(
          1.dp,
          if (active) BelvaLinColors.panelBorderStrong else BelvaLinColors.panelBorder,
          RoundedCornerShape(2.dp),
        )
        .footballActivate(onClick = remember(league, onClick) { { onClick(league) } }),
    contentAlignment = Alignment.TopStart,
  ) {
    // Drawn before the text so it sits behind it as a faint, tilted watermark: alpha 0.18 at rest,
    // 0.32 while active.
    RemoteArtwork(
      url = league.logoUrl,
      contentDescription = league.name,
      modifier =
        Modifier.align(Alignment.CenterEnd)
          .padding(end = 8.dp)
          .size(78.dp)
          .graphicsLayer(alpha = if (active) 0.32f else 0.18f, rotationZ = -11f),
      contentScale = ContentScale.Fit,
      placeholder = "⚽",
    )
    // Text is capped at 76% of the card width, leaving the right side to the logo.
    Column(
      modifier = Modifier.align(Alignment.BottomStart).padding(10.dp).fillMaxWidth(0.76f),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // Long names stop at two lines with an ellipsis.
      Text(
        text = league.name,
        color = BelvaLinColors.textPrimary,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
      )
      Spacer(Modifier.height(2.dp))
      Text("Fixtures & TV Guide", color = BelvaLinColors.textMuted, fontSize = 8.sp)
      Text(league.country, color = BelvaLinColors.textDim, fontSize = 7.5.sp)
    }
  }
}
