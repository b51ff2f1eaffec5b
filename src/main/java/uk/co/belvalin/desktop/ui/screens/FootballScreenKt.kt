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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.belvalin.desktop.data.sports.SportsFixtureRepository
import uk.co.belvalin.desktop.ui.theme.BelvaLinColors
import uk.co.belvalin.desktop.ui.theme.BelvaLinThemedColor

// One fixture as a row with kickoff time, both teams and a channels link;
// highlighted while hovered or focused.
@Composable
private fun FixtureRow(
    fixture: SportsFixtureRepository.SportsFixture,
    onClick: (SportsFixtureRepository.SportsFixture) -> Unit
) {
    // One source feeds both hoverable and collectIsHoveredAsState, so the hover flag reflects this
    // row only. It is remembered so it survives recomposition.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    // Focus is tracked apart from hover so keyboard focus highlights the row the same way a
    // pointer does.
    var focused by remember { mutableStateOf(false) }
    val active = hovered || focused
    // Clip comes before background so the highlight follows the rounded corners. Padding comes
    // last so the highlight and border cover the full row while the content is inset.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(66.dp)
            .hoverable(source)
            .onFocusChanged { focused = it.isFocused }
            .clip(RoundedCornerShape(2.dp))
            .background(if (active) BelvaLinThemedColor(0x554B7695L) else BelvaLinColors.panel)
            .border(1.dp, if (active) BelvaLinColors.panelBorderStrong else BelvaLinColors.panelBorder, RoundedCornerShape(2.dp))
            .footballActivate(onClick = { onClick(fixture) })
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed width keeps the crests and team names lined up across rows, whatever length
        // the time text has.
        Column(modifier = Modifier.width(78.dp)) {
            Text(
                text = formatFixtureTime(fixture.kickoffUtcMillis),
                color = BelvaLinColors.textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = formatFixtureDay(fixture.kickoffUtcMillis),
                color = BelvaLinColors.textDim,
                fontSize = 8.sp
            )
        }
        TeamCrest(fixture.homeTeamLogoUrl, fixture.homeTeam)
        Spacer(Modifier.width(8.dp))
        // Weight gives the names whatever width is left. One line with ellipsis keeps long names
        // from growing past the fixed 66dp row height.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                fixture.homeTeam,
                color = BelvaLinColors.textPrimary,
                fontSize = 10.5.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                fixture.awayTeam,
                color = BelvaLinColors.textSecondary,
                fontSize = 10.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Spacer(Modifier.width(8.dp))
        TeamCrest(fixture.awayTeamLogoUrl, fixture.awayTeam)
        Spacer(Modifier.width(16.dp))
        // This text turns white with the rest of the row's highlight.
        Text(
            "Find channels  ›",
            color = if (active) Color.White else BelvaLinColors.textSecondary,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
