package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.belvalin.desktop.data.iptv.XtreamStream
import uk.co.belvalin.desktop.data.sports.SportsChannelResolver
import uk.co.belvalin.desktop.ui.theme.BelvaLinColors

@Composable
private fun ResolutionContent(
    resolution: SportsChannelResolver.Resolution,
    scanLoading: Boolean,
    rescanWarning: String?,
    onRescan: () -> Unit,
    onPlay: (XtreamStream) -> Unit,
) {
    val fixture = resolution.fixture
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column {
            Text(
                "TV Guide scan",
                color = BelvaLinColors.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                scanSummary(resolution),
                color = BelvaLinColors.textMuted,
                fontSize = 9.sp,
            )
        }
        Spacer(Modifier.weight(1f))
        FootballAction(
            label = if (scanLoading) "Scanning…" else "Rescan channels",
            selected = false,
            enabled = !scanLoading,
            onClick = onRescan,
        )
    }
    // The warning and its spacer appear only when a warning is present.
    rescanWarning?.let {
        Spacer(Modifier.height(6.dp))
        Text(it, color = BelvaLinColors.textSecondary, fontSize = 9.sp)
    }

    Spacer(Modifier.height(10.dp))
    when {
        // This check runs before the empty-matches check, so a fixture outside the guide window
        // shows the window message even when matches is empty.
        resolution.availability == SportsChannelResolver.Availability.OUTSIDE_GUIDE_WINDOW -> {
            val now = System.currentTimeMillis()
            // Compared against the wall clock at composition time. A future kick-off means the
            // window has not opened yet, otherwise it has closed. The result changes only on
            // recomposition.
            val future = fixture.kickoffUtcMillis > now
            FootballStateCard(
                title = if (future) "Fixture is outside the TV Guide window" else "Fixture matching window has passed",
                message = if (future) {
                    "Automatic channel matching becomes available within 24 hours of kick-off."
                } else {
                    "BelvaLin only keeps the recent matching window for a few hours after kick-off."
                },
            )
        }

        resolution.matches.isEmpty() -> {
            // A count of zero means no channel had mappable guide data, which is a different cause
            // from guide data that matched neither team.
            if (resolution.channelsWithGuideCount == 0) {
                FootballStateCard(
                    title = "No TV Guide data available",
                    message = "BelvaLin found your Live TV channels, but no provider programme data could be mapped to them. Automatic Football matching requires usable EPG data.",
                )
            } else {
                FootballStateCard(
                    title = "No matching channels found",
                    message = "Your provider has TV Guide data, but no programme confidently matched both teams around kick-off. Try Rescan channels closer to the fixture if your provider updates its EPG late.",
                )
            }
        }

        else -> {
            Row(verticalAlignment = Alignment.Bottom) {
                Column {
                    Text("Channels showing this fixture", color = BelvaLinColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text(
                        "${resolution.matches.size} channel${if (resolution.matches.size == 1) "" else "s"} matched to this fixture",
                        color = BelvaLinColors.textMuted,
                        fontSize = 9.sp,
                    )
                }
                Spacer(Modifier.weight(1f))
                Text("Temporary channel group", color = BelvaLinColors.textDim, fontSize = 9.sp)
            }
            Spacer(Modifier.height(7.dp))
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // The list's LazyListScope is passed in so the helper can add the rows.
                resolutionItems(resolution, onPlay, this)
            }
        }
    }
}
