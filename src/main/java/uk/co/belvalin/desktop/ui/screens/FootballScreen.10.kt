package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.Spacer
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import uk.co.belvalin.desktop.data.sports.SportsChannelResolver
import uk.co.belvalin.desktop.data.sports.SportsFixtureRepository
import uk.co.belvalin.desktop.ui.components.BelvaLinContentStateMessage
import uk.co.belvalin.desktop.ui.components.belvaLinStateKindForTitle
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Locale.UK keeps day and month names in English whatever the system locale is.
 */
private val footballTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.UK)
private val footballDayFormatter = DateTimeFormatter.ofPattern("EEE d MMM", Locale.UK)
private val footballFullFormatter = DateTimeFormatter.ofPattern("EEE d MMM • HH:mm", Locale.UK)

@Composable
private fun FootballStateCard(title: String, message: String) {
    BelvaLinContentStateMessage(
        title = title,
        message = message,
        kind = belvaLinStateKindForTitle(title),
        modifier = Modifier.fillMaxWidth()
    )
}

@Composable
private fun FootballMessageScreen(
    title: String,
    message: String,
    onBack: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp)
    ) {
        FootballHeader(title = title, subtitle = "IPTV TV Guide", onBack = onBack)
        Spacer(modifier = Modifier.height(14.dp))
        FootballStateCard(title = title, message = message)
    }
}

// Makes the element clickable and focusable, and lets the Enter key activate it as well.
private fun Modifier.footballActivate(
    enabled: Boolean = true,
    onClick: () -> Unit
): Modifier {
    // Returning true consumes only the Enter KeyDown, so it runs onClick once and stops there.
    // KeyUp and other keys fall through to clickable and focusable.
    return onPreviewKeyEvent { event ->
        if (enabled && event.type == KeyEventType.KeyDown && event.key == Key.Enter) {
            onClick()
            true
        } else {
            false
        }
    }
        .clickable(enabled = enabled, onClick = onClick)
        .focusable(enabled = enabled)
}

private fun filteredFixtures(
    fixtures: List<SportsFixtureRepository.SportsFixture>,
    filter: FootballFilter
): List<SportsFixtureRepository.SportsFixture> {
    // Fixtures are grouped by local calendar date in the system zone. A 23:30 UTC kickoff under
    // UTC+1 lands on the next day.
    val zone = ZoneId.systemDefault()
    val today = LocalDate.now(zone)
    val tomorrow = today.plusDays(1)
    return fixtures.filter { fixture ->
        val fixtureDate = Instant.ofEpochMilli(fixture.kickoffUtcMillis).atZone(zone).toLocalDate()
        when (filter) {
            FootballFilter.TODAY -> fixtureDate == today
            FootballFilter.TOMORROW -> fixtureDate == tomorrow
            // UPCOMING compares dates only, so it also keeps fixtures that kicked off earlier
            // today.
            FootballFilter.UPCOMING -> !fixtureDate.isBefore(today)
        }
    }
}

/**
 * Checks run in order: TODAY wins, then TOMORROW. UPCOMING is the fallback even when it is empty
 * too. Each check filters the whole list again.
 */
private fun defaultFilter(fixtures: List<SportsFixtureRepository.SportsFixture>): FootballFilter = when {
    filteredFixtures(fixtures, FootballFilter.TODAY).isNotEmpty() -> FootballFilter.TODAY
    filteredFixtures(fixtures, FootballFilter.TOMORROW).isNotEmpty() -> FootballFilter.TOMORROW
    else -> FootballFilter.UPCOMING
}

private fun formatFixtureTime(value: Long): String {
    return Instant.ofEpochMilli(value).atZone(ZoneId.systemDefault()).format(footballTimeFormatter)
}

private fun formatFixtureDay(value: Long): String {
    val date = Instant.ofEpochMilli(value).atZone(ZoneId.systemDefault()).toLocalDate()
    val today = LocalDate.now(ZoneId.systemDefault())
    return when (date) {
        today -> "Today"
        today.plusDays(1) -> "Tomorrow"
        else -> date.format(footballDayFormatter)
    }
}

private fun formatFixtureFull(value: Long): String {
    return Instant.ofEpochMilli(value).atZone(ZoneId.systemDefault()).format(footballFullFormatter)
}

/**
 * Programme times are epoch seconds, unlike fixture kickoffs, which are epoch millis.
 */
private fun formatProgrammeTime(seconds: Long): String {
    return Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault()).format(footballTimeFormatter)
}

/**
 * Only the first two words count, so "Manchester United FC" gives "MU". A blank or whitespace-only
 * name gives "FC".
 */
private fun teamInitials(name: String): String {
    return name.split(' ')
        .filter { it.isNotBlank() }
        .take(2)
        .joinToString(separator = "") { it.first().uppercase() }
        .ifBlank { "FC" }
}

private fun scanSummary(resolution: SportsChannelResolver.Resolution): String {
    val timing = if (resolution.fromCache) "Cached scan" else "Scanned in ${formatDuration(resolution.scanDurationMillis)}"
    return "${resolution.scannedChannelCount} channels  •  ${resolution.channelsWithGuideCount} with guide  •  ${resolution.matches.size} matched  •  $timing"
}

/**
 * 1500 gives "1.5s". From 10000 up, integer division truncates, so 12900 gives "12s".
 */
private fun formatDuration(ms: Long): String = when {
    ms < 1000 -> "${ms}ms"
    ms < 10000 -> String.format(Locale.UK, "%.1fs", ms / 1000.0)
    else -> "${ms / 1000}s"
}
