package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import uk.co.belvalin.desktop.data.sports.SportsFixtureRepository.SportsFixture
import uk.co.belvalin.desktop.data.sports.SportsFixtureRepository.SportsLeague
import uk.co.belvalin.desktop.ui.components.RemoteArtwork
import uk.co.belvalin.desktop.ui.theme.BelvaLinColors

// Lays out the fixtures screen: the header, the league logo and title, the
// filter row, and the loading, error, empty or fixture-list body.
@Composable
private fun FootballFixtures(
    league: SportsLeague,
    fixtures: List<SportsFixture>,
    loading: Boolean,
    error: String?,
    usingStaleCache: Boolean,
    filter: FootballFilter,
    onFilter: (FootballFilter) -> Unit,
    onFixture: (SportsFixture) -> Unit,
    onRetry: () -> Unit,
    onBack: () -> Unit
) {
    // Filtering reruns only when the fixture list or the filter changes, not on every
    // recomposition.
    val visible = remember(fixtures, filter) { filteredFixtures(fixtures, filter) }
    Column(Modifier.fillMaxSize().padding(24.dp)) {
        FootballHeader(league.name, "Football • ${league.country}", onBack)
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            RemoteArtwork(league.logoUrl, league.name, Modifier.size(42.dp), ContentScale.Fit, "⚽")
            Spacer(Modifier.width(10.dp))
            Column {
                Text("Fixtures", color = BelvaLinColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(
                    if (usingStaleCache) "Showing cached fixtures — live refresh unavailable"
                    else "Choose a fixture to find channels in your IPTV TV Guide",
                    color = if (usingStaleCache) BelvaLinColors.textSecondary else BelvaLinColors.textMuted,
                    fontSize = 10.sp
                )
            }
            // The weighted spacer pushes the filter buttons to the right edge.
            Spacer(Modifier.weight(1f))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                FootballFilter.entries.forEach { item ->
                    FootballAction(
                        label = item.label,
                        selected = item == filter,
                        onClick = { onFilter(item) }
                    )
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        // Branch order sets priority: loading hides any error, and an error hides the empty
        // message. A stale cache still reaches the list, since it only changes the subtitle.
        when {
            loading -> FootballLoading("Loading ${league.name} fixtures…")
            error != null -> Column {
                FootballStateCard("Fixtures unavailable", error)
                Spacer(Modifier.height(8.dp))
                FootballAction("Retry fixtures", selected = true, onClick = onRetry)
            }
            visible.isEmpty() -> FootballStateCard(
                "No ${filter.label.lowercase(Locale.UK)} fixtures",
                "There are no unfinished fixtures in this view. Try another filter."
            )
            else -> LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                footballFixtureItems(visible, onFixture, this)
            }
        }
    }
}

// Adds a date heading followed by that day's fixtures to the list.
private fun footballFixtureItems(
    visible: List<SportsFixture>,
    onFixture: (SportsFixture) -> Unit,
    scope: LazyListScope
) {
    // groupBy keeps the order in which each date first appears and the input order within each
    // day. A date that turns up again later is merged under its first heading.
    val grouped = visible.groupBy { it.dateKey }
    grouped.forEach { (dateKey, fixtures) ->
        scope.item {
            // The date key is parsed as an ISO local date (year-month-day); any other shape throws
            // while the list is being built. The heading shows weekday, day and month name in UK
            // English.
            Text(
                LocalDate.parse(dateKey).format(DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.UK)),
                Modifier.padding(top = 14.dp, bottom = 6.dp),
                color = BelvaLinColors.accentPrimary,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // Keys must be unique across the whole list, not just within one day, because LazyColumn
        // rejects duplicate keys. Heading items carry no key, so they are tracked by position.
        scope.items(fixtures, key = { fixture -> fixture.id }) { fixture ->
            FootballFixtureRow(fixture, onFixture)
        }
    }
}
