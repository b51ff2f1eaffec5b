package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import uk.co.belvalin.desktop.data.iptv.XtreamStream
import uk.co.belvalin.desktop.data.sports.SportsChannelResolver
import uk.co.belvalin.desktop.data.sports.SportsFixtureRepository
import uk.co.belvalin.desktop.ui.theme.BelvaLinColors

/**
 * This shows one fixture, then the scan state: a spinner, an error with a retry, or the resolved
 * channels. onRescan is used both for the first retry and for later rescans.
 */
@Composable
private fun FootballFixtureDetail(
    fixture: SportsFixtureRepository.SportsFixture,
    resolution: SportsChannelResolver.Resolution?,
    scanLoading: Boolean,
    scanError: String?,
    rescanWarning: String?,
    onBack: () -> Unit,
    onRescan: () -> Unit,
    onPlay: (XtreamStream) -> Unit
) {
    Column(Modifier.fillMaxSize().padding(24.dp)) {
        FootballHeader("Football", fixture.competition, onBack)
        Spacer(Modifier.height(12.dp))
        Row(
            Modifier.fillMaxWidth()
                .background(BelvaLinColors.panel)
                .border(1.dp, BelvaLinColors.panelBorder, RoundedCornerShape(2.dp))
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TeamCrest(fixture.homeTeamLogoUrl, fixture.homeTeam, 44)
            Spacer(Modifier.width(10.dp))
            // The weight lets the text take whatever width is left, so the away crest stays pinned
            // to the right edge.
            Column(Modifier.weight(1f)) {
                Text(fixture.displayName, color = BelvaLinColors.textPrimary,
                    fontSize = 19.sp, fontWeight = FontWeight.Bold)
                Text(
                    "${formatFixtureFull(fixture.kickoffUtcMillis)}  •  ${fixture.competition}",
                    color = BelvaLinColors.textMuted, fontSize = 10.sp
                )
            }
            Spacer(Modifier.width(10.dp))
            TeamCrest(fixture.awayTeamLogoUrl, fixture.awayTeam, 44)
        }
        Spacer(Modifier.height(10.dp))

        // A scan in progress shows the spinner only while there is no earlier result. Once a
        // resolution exists, a rescan keeps it on screen, and the buttons show "Rescanning..." or
        // go disabled instead.
        if (scanLoading && resolution == null) {
            FootballScanning()
        } else if (scanError != null && resolution == null) {
            Column {
                FootballStateCard("TV Guide scan failed", scanError)
                Spacer(Modifier.height(8.dp))
                FootballAction("Retry scan", selected = true, onClick = onRescan)
            }
        } else if (resolution != null) {
            ResolutionContent(resolution, scanLoading, rescanWarning, onRescan, onPlay)
        } else {
            FootballScanning()
        }
    }
}

@Composable
private fun ResolutionContent(
    resolution: SportsChannelResolver.Resolution,
    scanLoading: Boolean,
    rescanWarning: String?,
    onRescan: () -> Unit,
    onPlay: (XtreamStream) -> Unit
) {
    Column {
        // A blank warning is treated the same as none, so no empty gold line takes up space.
        if (!rescanWarning.isNullOrBlank()) {
            Text(rescanWarning, color = BelvaLinColors.gold, fontSize = 10.sp)
            Spacer(Modifier.height(6.dp))
        }
        when (resolution) {
            is SportsChannelResolver.Resolution.Channels -> {
                Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                    resolution.groups.forEach { group ->
                        val label = if (group.network != null) "${group.country} • ${group.network}" else group.country
                        // Locale.ROOT keeps the uppercasing the same whatever the system locale
                        // is.
                        Text(
                            label.uppercase(Locale.ROOT),
                            color = BelvaLinColors.gold,
                            fontSize = 10.sp, fontWeight = FontWeight.SemiBold
                        )
                        group.channels.forEach { match ->
                            SportsChannelRow(
                                stream = match.stream,
                                programme = match.programme,
                                nowMillis = resolution.scannedAtMillis,
                                onPlay = onPlay
                            )
                        }
                        Spacer(Modifier.height(4.dp))
                    }
                    // The rescan offer appears only from kickoff up to 3 hours after it: 3 × 60 ×
                    // 60 × 1000 = 10,800,000 ms. A scan taken before kickoff gives a negative
                    // elapsed time and hides the button.
                    val elapsed = resolution.scannedAtMillis - resolution.fixtureKickoffMillis
                    if (elapsed in 0..(3L * 60L * 60L * 1000L)) {
                        Spacer(Modifier.height(6.dp))
                        FootballAction(
                            label = if (scanLoading) "Rescanning..." else "Known wrong? Rescan guide",
                            selected = false,
                            enabled = !scanLoading,
                            onClick = onRescan
                        )
                    }
                }
            }
            is SportsChannelResolver.Resolution.TooEarly -> {
                FootballStateCard(
                    "Too early to show channels",
                    "Channel schedules aren't loaded for this fixture yet. It will appear once EPG data is published."
                )
                Spacer(Modifier.height(8.dp))
                // The positional arguments are selected = false and enabled = !scanLoading.
                FootballAction("Check again", false, !scanLoading, onRescan)
            }
            is SportsChannelResolver.Resolution.KickedOff -> {
                // No rescan action is offered here.
                FootballStateCard("This match has kicked off", "It is no longer on the guide.")
            }
            is SportsChannelResolver.Resolution.NotFound -> {
                FootballStateCard(
                    "No channels found for this fixture",
                    "Check that your EPG provider covers UK sports channels, then rescan."
                )
                Spacer(Modifier.height(8.dp))
                FootballAction("Rescan guide", false, !scanLoading, onRescan)
            }
        }
    }
}

@Composable
private fun FootballHeader(title: String, subtitle: String, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        FootballAction("< Back", selected = true, enabled = true, onClick = onBack)
        Spacer(Modifier.width(16.dp))
        Column {
            Text(title, color = BelvaLinColors.textPrimary,
                fontSize = 19.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = BelvaLinColors.textMuted, fontSize = 10.sp)
        }
    }
}

@Composable
private fun FootballAction(label: String, selected: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    // Disabled beats selected, so a disabled action never shows the gold fill.
    val bg = when {
        !enabled -> BelvaLinColors.panelBorder
        selected -> BelvaLinColors.gold
        else -> BelvaLinColors.panel
    }
    // Dark text is used only on the gold background. Every other state keeps the primary text
    // colour.
    val fg = if (selected && enabled) Color(0xFF101010) else BelvaLinColors.textPrimary
    Box(
        Modifier.clip(RoundedCornerShape(2.dp)).background(bg)
            .selectable(selected = selected, enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp)
    ) {
        Text(label, color = fg, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun TeamCrest(url: String?, team: String, size: Int) {
    // A blank URL falls back to initials in the same way a null one does.
    if (!url.isNullOrBlank()) {
        AsyncImage(
            model = url, contentDescription = "$team crest",
            contentScale = ContentScale.Fit,
            modifier = Modifier.size(size.dp)
        )
    } else {
        // Blank pieces are dropped so that first() never runs on an empty word. For example,
        // "Manchester  United FC" gives "MU", and an empty team name gives no initials.
        val initials = team.split(" ").filter { it.isNotBlank() }
            .take(2).joinToString("") { it.first().uppercase() }
        Box(
            modifier = Modifier.size(size.dp).clip(RoundedCornerShape(50))
                .background(BelvaLinColors.panelBorder),
            contentAlignment = Alignment.Center
        ) {
            Text(initials, color = BelvaLinColors.textPrimary,
                fontSize = 10.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun FootballStateCard(title: String, message: String) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(2.dp))
            .background(BelvaLinColors.panel)
            .border(1.dp, BelvaLinColors.panelBorder, RoundedCornerShape(2.dp))
            .padding(12.dp)
    ) {
        Text(title, color = BelvaLinColors.textPrimary, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(2.dp))
        Text(message, color = BelvaLinColors.textMuted, fontSize = 10.sp)
    }
}

@Composable
private fun FootballScanning() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = BelvaLinColors.gold)
        Spacer(Modifier.width(8.dp))
        Text("Scanning the TV guide for broadcasters...", color = BelvaLinColors.textMuted, fontSize = 10.sp)
    }
}

private val SPORTS_TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm")
private val SPORTS_FULL_FORMAT =
    DateTimeFormatter.ofPattern("EEE weekday dd MMM  •  HH:mm", Locale.UK)

private fun formatFixtureTime(kickoffMillis: Long): String =
    Instant.ofEpochMilli(kickoffMillis)
        .atZone(ZoneId.systemDefault())
        .format(SPORTS_TIME_FORMAT)

/**
 * The kickoff is stored as UTC millis and shown in the machine's default time zone.
 */
private fun formatFixtureFull(kickoffMillis: Long): String =
    Instant.ofEpochMilli(kickoffMillis)
        .atZone(ZoneId.systemDefault())
        .format(SPORTS_FULL_FORMAT)
