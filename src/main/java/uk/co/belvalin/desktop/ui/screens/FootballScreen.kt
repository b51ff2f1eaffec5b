/*
 * Shows a football guide in three levels: a grid of competitions, one competition's fixtures with
 * day filters, and one fixture's TV Guide scan listing the channels matched to it. FootballScreen
 * keeps every piece of screen state in remembered MutableState values and picks the view from
 * which of session, selected fixture and selected league is set. Loading runs in LaunchedEffects
 * keyed on those selections: the league list once, fixtures whenever the league id changes, and
 * the channel scan whenever the fixture, the session identity or the scan generation changes. Back
 * navigation goes through footballScreenBack, which clears the deepest level first. Choosing a
 * matched channel passes it, together with every matched stream, to the desktop state for
 * playback.
 */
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items as gridItems
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.iptv.XtreamStream
import uk.co.belvalin.desktop.data.sports.SportsChannelResolver
import uk.co.belvalin.desktop.data.sports.SportsFixtureRepository
import uk.co.belvalin.desktop.data.sports.SportsFixtureRepository.SportsFixture
import uk.co.belvalin.desktop.data.sports.SportsFixtureRepository.SportsLeague
import uk.co.belvalin.desktop.ui.BelvaLinBackHandler
import uk.co.belvalin.desktop.ui.components.BelvaLinContentStateMessage
import uk.co.belvalin.desktop.ui.components.BelvaLinLoadingState
import uk.co.belvalin.desktop.ui.components.RemoteArtwork
import uk.co.belvalin.desktop.ui.components.belvaLinStateKindForTitle
import uk.co.belvalin.desktop.ui.theme.BelvaLinColors
import uk.co.belvalin.desktop.ui.theme.BelvaLinThemedColor

/**
 * Pattern "HH:mm" gives a 24-hour time such as 19:45. It is shared by fixture kick-off times,
 * which are epoch milliseconds, and programme start and end times, which are epoch seconds.
 */
private val footballTimeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.UK)
/**
 * Gives the weekday abbreviation, the unpadded day number and the month abbreviation.
 * formatFixtureDay uses it only when a fixture falls on neither today nor tomorrow.
 */
private val footballDayFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE d MMM", Locale.UK)
/**
 * Joins the day label and the 24-hour time with a bullet character. The fixture detail header uses
 * it.
 */
private val footballFullFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE d MMM \u2022 HH:mm", Locale.UK)

/**
 * Entry point of the screen. The order of the when branches at the end decides the view, and the
 * three effects fill the state those views read. Every view's back button and the registered back
 * handler all call backOneLevel, so they step back in the same way.
 */
@Composable
fun FootballScreen(
    state: BelvaLinDesktopState,
    onBackHome: () -> Unit,
) {
    // A null session switches the whole screen to the connect-account message, whatever level was
    // selected. Its server URL and username are also keys of the scan effect.
    val session = state.iptvSession
    // Used only by the manual fixtures retry. The effects run in their own scopes.
    val scope = rememberCoroutineScope()
    val leagues = remember { mutableStateOf<List<SportsFixtureRepository.SportsLeague>>(emptyList()) }
    val leagueError = remember { mutableStateOf<String?>(null) }
    val selectedLeague = remember { mutableStateOf<SportsFixtureRepository.SportsLeague?>(null) }
    val fixtures = remember { mutableStateOf<List<SportsFixtureRepository.SportsFixture>>(emptyList()) }
    val fixturesLoading = remember { mutableStateOf(false) }
    val fixturesError = remember { mutableStateOf<String?>(null) }
    val usingStaleFixtures = remember { mutableStateOf(false) }
    // UPCOMING is only the value before the first load. Each successful fixtures load replaces it
    // with defaultFilter's choice for the loaded list.
    val selectedFilter = remember { mutableStateOf(FootballFilter.UPCOMING) }
    val selectedFixture = remember { mutableStateOf<SportsFixtureRepository.SportsFixture?>(null) }
    // Null means there is no scan result to show for the selected fixture. It is kept during a
    // rescan so the old matches stay visible.
    val resolution = remember { mutableStateOf<SportsChannelResolver.Resolution?>(null) }
    val scanLoading = remember { mutableStateOf(false) }
    val scanError = remember { mutableStateOf<String?>(null) }
    // Set only when a rescan fails while an earlier result exists. ResolutionContent then shows it
    // under the scan header.
    val rescanWarning = remember { mutableStateOf<String?>(null) }
    // Counts Rescan presses for the current fixture. Zero marks the first scan. Each increment
    // changes an effect key, so the scan restarts with rescan set to true. Selecting a fixture
    // resets it to 0.
    val scanGeneration = remember { mutableIntStateOf(0) }
    // Holds the coroutine launched by "Retry fixtures". A newer retry or a league change cancels
    // it first.
    val fixturesRefresh = remember { mutableStateOf<Job?>(null) }

    // Steps back one level: fixture detail, then league fixtures, then home.
    fun back() {
        when {
            selectedFixture.value != null -> {
                selectedFixture.value = null
                resolution.value = null
                scanError.value = null
                rescanWarning.value = null
            }

            selectedLeague.value != null -> {
                selectedLeague.value = null
                fixtures.value = emptyList()
                fixturesError.value = null
                usingStaleFixtures.value = false
            }

            else -> onBackHome()
        }
    }

    // footballScreenBack is the fuller form of back(): it also stops a fixture's stream on the way out.
    fun backOneLevel() = footballScreenBack(
        state, onBackHome, selectedFixture, resolution, scanError, rescanWarning,
        selectedLeague, fixtures, fixturesError, usingStaleFixtures,
    )

    // The same backOneLevel function is also passed to every header's back button, so a keyboard
    // or window back and the on-screen button behave alike.
    BelvaLinBackHandler(state, ::backOneLevel)

    // A Unit key runs this once each time the screen enters composition. On failure leagues stays
    // empty and leagueError is set, and FootballCompetitions checks the error before it treats an
    // empty list as loading.
    LaunchedEffect(Unit) {
        // A message-less failure falls back to the fixed text, so the competitions view always has
        // something to show in its error card.
        SportsFixtureRepository.loadEuropeanLeagues().fold(
            onSuccess = { snapshot ->
                leagues.value = snapshot.leagues
                leagueError.value = null
            },
            onFailure = { error ->
                leagueError.value = error.message ?: "Football competitions could not be loaded."
            },
        )
    }

    // The effect is keyed on the league id, so it reloads only when a different league is chosen.
    // Clearing the selection restarts it with nothing to load. A refresh still running is cancelled
    // first, so it cannot write the previous league's fixtures over the new one's.
    LaunchedEffect(selectedLeague.value?.id) {
        fixturesRefresh.value?.cancel()
        val league = selectedLeague.value ?: return@LaunchedEffect
        // The flag is set before the suspend call, so the fixtures view shows the loading card for
        // the whole request. Clearing the error first stops an old error card from showing next to
        // the spinner.
        fixturesLoading.value = true
        fixturesError.value = null
        // Success replaces the list, the stale-cache flag and the filter together. Failure empties
        // the list so an error never sits beside another league's fixtures.
        SportsFixtureRepository.loadLeagueFixtures(league).fold(
            onSuccess = { snapshot ->
                fixtures.value = snapshot.fixtures
                usingStaleFixtures.value = snapshot.usingStaleCache
                selectedFilter.value = defaultFilter(snapshot.fixtures)
            },
            onFailure = { error ->
                fixtures.value = emptyList()
                fixturesError.value = error.message ?: "Fixtures could not be loaded."
            },
        )
        // Reached after either fold branch. If a key change cancels the effect during the call,
        // this line does not run, and the next run sets the flag again.
        fixturesLoading.value = false
    }

    // Any change of key cancels a scan in flight and starts again. Examples are opening another
    // fixture, switching account or server, or pressing Rescan, which bumps the generation.
    LaunchedEffect(selectedFixture.value?.id, session?.serverUrl, session?.username, scanGeneration.intValue) {
        val fixture = selectedFixture.value ?: return@LaunchedEffect
        val activeSession = session ?: return@LaunchedEffect
        // For example, generation 0 gives a first scan with rescan false. After one Rescan press
        // the generation is 1 and rescan is true. The flag is passed to
        // SportsChannelResolver.resolve unchanged.
        val rescan = scanGeneration.intValue > 0
        // Captured before the call so a failed rescan can put back the results that were on
        // screen. resolution is not cleared here, so earlier matches stay visible while the rescan
        // runs.
        val previous = resolution.value
        scanLoading.value = true
        // Both messages are cleared at the start so that only the outcome of this scan decides
        // which message shows.
        scanError.value = null
        rescanWarning.value = null
        SportsChannelResolver.resolve(activeSession, fixture, rescan).fold(
            onSuccess = { resolved ->
                resolution.value = resolved
            },
            onFailure = { error ->
                if (rescan && previous != null) {
                    // Happens only on a failed rescan with an earlier result. The old matches
                    // stay, and the warning explains that they were not refreshed.
                    resolution.value = previous
                    rescanWarning.value = "Fresh TV Guide scan failed. Previous channel results are still shown."
                } else {
                    // Covers a failed first scan, or a failed rescan with nothing to fall back on.
                    // With resolution null and scanError set, the detail view shows the failure
                    // card and its Retry scan button.
                    resolution.value = null
                    scanError.value = error.message ?: "The provider TV Guide could not be scanned."
                }
            },
        )
        // Cleared after either outcome. ResolutionContent uses it to disable the Rescan button and
        // change its label.
        scanLoading.value = false
    }

    when {
        // The session check comes first, so losing the account hides the detail and fixtures views
        // even while a fixture or league is still selected.
        session == null -> FootballMessageScreen(
            "Football",
            "Connect an IPTV account with Live TV to use the Football guide.",
            onBackHome,
        )

        // The non-null assertion rests on the condition of this same branch. The Rescan callback
        // only bumps the generation, and the scan effect does the work.
        selectedFixture.value != null -> FootballFixtureDetail(
            selectedFixture.value!!,
            resolution.value,
            scanLoading.value,
            scanError.value,
            rescanWarning.value,
            ::backOneLevel,
            { scanGeneration.intValue += 1 },
            { stream -> footballStreamSelected(state, resolution, stream) },
        )

        // Reached only when no fixture is selected. The fixture list therefore stays hidden while
        // a fixture's detail is open, and appears again without a reload when back clears the
        // fixture.
        selectedLeague.value != null -> FootballFixtures(
            selectedLeague.value!!,
            fixtures.value,
            fixturesLoading.value,
            fixturesError.value,
            usingStaleFixtures.value,
            selectedFilter.value,
            { filter -> selectedFilter.value = filter },
            { fixture ->
                resolution.value = null
                // Opening a fixture clears every trace of the previous fixture's scan before the
                // new fixture is set. The detail view therefore starts from the scanning panel,
                // not from old matches.
                scanError.value = null
                rescanWarning.value = null
                // A generation of 0 makes the new fixture's first scan a non-rescan. A failure
                // then shows the error card and does not keep another fixture's results.
                scanGeneration.intValue = 0
                selectedFixture.value = fixture
            },
            {
                // The labelled return leaves only this retry lambda. It covers the case where the
                // league was cleared before the click was handled.
                val league = selectedLeague.value ?: return@FootballFixtures
                // Cancelling the previous retry means that only the latest request writes the
                // list, the stale flag and the filter.
                fixturesRefresh.value?.cancel()
                // This runs in the composition's coroutine scope, not in the league effect. The
                // league effect cancels it through fixturesRefresh when the league id changes.
                fixturesRefresh.value = scope.launch {
                    fixturesLoading.value = true
                    fixturesError.value = null
                    // The same load and fold as the league effect, so a retry sets the loading
                    // flag, the error, the stale flag and the default filter in the same way.
                    SportsFixtureRepository.loadLeagueFixtures(league).fold(
                        onSuccess = { snapshot ->
                            fixtures.value = snapshot.fixtures
                            usingStaleFixtures.value = snapshot.usingStaleCache
                            selectedFilter.value = defaultFilter(snapshot.fixtures)
                        },
                        onFailure = { error ->
                            fixtures.value = emptyList()
                            fixturesError.value = error.message ?: "Fixtures could not be loaded."
                        },
                    )
                    fixturesLoading.value = false
                }
            },
            ::backOneLevel,
        )

        else -> FootballCompetitions(
            leagues.value,
            leagueError.value,
            { league -> selectedLeague.value = league },
            onBackHome,
        )
    }
}

/**
 * Each entry's label is its text form.
 */
internal enum class FootballFilter(val label: String) { TODAY("Today"), TOMORROW("Tomorrow"), UPCOMING("Upcoming") }

// The competitions view of the football screen. It draws the header, the heading and count
// row, and either an error card, a loading card or the grid of leagues.
@Composable
private fun FootballCompetitions(
    leagues: List<SportsFixtureRepository.SportsLeague>,
    error: String?,
    onLeague: (SportsFixtureRepository.SportsLeague) -> Unit,
    onBack: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(24.dp)
    ) {
        // The competitions level passes onBackHome straight in, because there is no deeper level
        // to clear here.
        FootballHeader("Football", "Find the channels showing upcoming fixtures", onBack)
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            Column {
                Text("Competitions", color = BelvaLinColors.textPrimary, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                Text("Choose a competition", color = BelvaLinColors.textMuted, fontSize = 11.sp)
            }
            Spacer(Modifier.weight(1f))
            // The count appears only once leagues exist. It is hidden while loading and after an
            // error.
            if (leagues.isNotEmpty()) {
                Text("${leagues.size} curated competitions", color = BelvaLinColors.textDim, fontSize = 10.sp)
            }
        }
        Spacer(Modifier.height(10.dp))
        // The error is checked before emptiness. An empty list with no error is read as still
        // loading, so a successful load that returns no leagues also shows the loading card.
        if (error != null) {
            FootballStateCard("Football unavailable", error)
        } else if (leagues.isEmpty()) {
            FootballLoading("Loading competitions\u2026")
        } else {
            // Always six columns, whatever the window width. Each card sets only its own height,
            // so the grid decides the width.
            LazyVerticalGrid(
                columns = GridCells.Fixed(6),
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Passes this grid scope to competitionsGrid, which adds one keyed card per
                // league.
                competitionsGrid(leagues, onLeague, this)
            }
        }
    }
}

// One league's card with its logo, name and country; highlighted while hovered or focused.
@Composable
private fun CompetitionCard(
  league: SportsLeague,
  onClick: (SportsLeague) -> Unit,
) {
  // Remembered so the hover interaction source, and the hover state collected from it, stay the
  // same across recompositions of this card.
  val interaction = remember { MutableInteractionSource() }
  val isHovered by interaction.collectIsHoveredAsState()
  // Focus is tracked by hand through onFocusChanged because hoverable reports only pointer hover.
  // Either one makes the card active.
  var isFocused by remember { mutableStateOf(false) }
  val active = isHovered || isFocused
  // footballActivate comes after clip and border, so clicks, Enter and focus apply to the whole
  // card. The remembered lambda stays the same object as long as the league and callback are
  // unchanged.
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
    // The logo sits faintly at the right edge, rotated, behind the text. Its alpha rises from 0.18
    // to 0.32 while the card is active, and a football mark stands in when there is no logo.
    RemoteArtwork(
      url = league.logoUrl,
      contentDescription = league.name,
      modifier =
        Modifier.align(Alignment.CenterEnd)
          .padding(end = 8.dp)
          .size(78.dp)
          .graphicsLayer(alpha = if (active) 0.32f else 0.18f, rotationZ = -11f),
      contentScale = ContentScale.Fit,
      fallbackMark = "⚽",
    )
    // The text column is limited to 76 percent of the card width so long names wrap, at most two
    // lines, before they reach the logo on the right.
    Column(
      modifier = Modifier.align(Alignment.BottomStart).padding(10.dp).fillMaxWidth(0.76f),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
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
      // The country is shown exactly as given, with no fallback for an empty value.
      Text(league.country, color = BelvaLinColors.textDim, fontSize = 7.5.sp)
    }
  }
}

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
    // Recomputed only when the list or the filter changes. Today's date is read at that moment, so
    // the Today and Tomorrow views do not move past midnight until one of those inputs changes.
    val visible = remember(fixtures, filter) { filteredFixtures(fixtures, filter) }
    Column(Modifier.fillMaxSize().padding(24.dp)) {
        FootballHeader(league.name, "Football • ${league.country}", onBack)
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            RemoteArtwork(league.logoUrl, league.name, Modifier.size(42.dp), ContentScale.Fit, "⚽")
            Spacer(Modifier.width(10.dp))
            Column {
                Text("Fixtures", color = BelvaLinColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // The stale-cache note replaces the hint and uses the stronger secondary colour,
                // so cached data is marked on screen.
                Text(
                    if (usingStaleCache) "Showing cached fixtures — live refresh unavailable"
                    else "Choose a fixture to find channels in your IPTV TV Guide",
                    color = if (usingStaleCache) BelvaLinColors.textSecondary else BelvaLinColors.textMuted,
                    fontSize = 10.sp
                )
            }
            Spacer(Modifier.weight(1f))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // One button per enum entry, in declaration order: Today, Tomorrow, Upcoming. Only
                // the entry equal to the current filter is drawn as selected.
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
        // Loading wins over both error and list, and an error wins over an empty filtered list.
        // During a retry, an earlier error card is therefore replaced by the spinner.
        when {
            loading -> FootballLoading("Loading ${league.name} fixtures…")
            error != null -> Column {
                FootballStateCard("Fixtures unavailable", error)
                Spacer(Modifier.height(8.dp))
                FootballAction("Retry fixtures", selected = true, onClick = onRetry)
            }
            // The label is lowercased for the title. For example, TOMORROW gives "No tomorrow
            // fixtures".
            visible.isEmpty() -> FootballStateCard(
                "No ${filter.label.lowercase(Locale.UK)} fixtures",
                "There are no unfinished fixtures in this view. Try another filter."
            )
            else -> LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Only the filtered fixtures go to the list, keyed by fixture id.
                fixturesListContent(visible, onFixture, this)
            }
        }
    }
}

/**
 * Draws the fixture banner with both crests, the full kick-off time and the competition, then one
 * of four scan states. The rescan and play callbacks only pass through to ResolutionContent or the
 * retry button.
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
        // The competition is the header subtitle, so back from here leads to that competition's
        // fixtures list.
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
            Column(Modifier.weight(1f)) {
                Text(fixture.displayName, color = BelvaLinColors.textPrimary,
                    fontSize = 19.sp, fontWeight = FontWeight.Bold)
                // Uses formatFixtureFull, so the banner always shows a weekday and date and never
                // the Today or Tomorrow words used in the list rows.
                Text(
                    "${formatFixtureFull(fixture.kickoffUtcMillis)}  •  ${fixture.competition}",
                    color = BelvaLinColors.textMuted, fontSize = 10.sp
                )
            }
            Spacer(Modifier.width(10.dp))
            TeamCrest(fixture.awayTeamLogoUrl, fixture.awayTeam, 44)
        }
        Spacer(Modifier.height(10.dp))

        // A result on screen beats both the spinner and the error. During a rescan the old matches
        // stay and only the Rescan button shows progress.
        if (scanLoading && resolution == null) {
            FootballScanning()
        } else if (scanError != null && resolution == null) {
            Column {
                FootballStateCard("TV Guide scan failed", scanError)
                Spacer(Modifier.height(8.dp))
                // Retry raises the scan generation like Rescan does, so the retried scan runs with
                // rescan set to true.
                FootballAction("Retry scan", selected = true, onClick = onRescan)
            }
        } else if (resolution != null) {
            ResolutionContent(resolution, scanLoading, rescanWarning, onRescan, onPlay)
        } else {
            // Covers the moment after a fixture is opened but before the scan effect sets
            // scanLoading, so the panel appears from the first frame.
            FootballScanning()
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
    // Disabled wins over selected. A disabled selected action therefore gets the border colour,
    // not gold.
    val bg = when {
        !enabled -> BelvaLinColors.panelBorder
        selected -> BelvaLinColors.gold
        else -> BelvaLinColors.panel
    }
    // The near-black text is used only on the gold background. Every other state uses the primary
    // text colour.
    val fg = if (selected && enabled) Color(0xFF101010) else BelvaLinColors.textPrimary
    // selectable, not clickable, so the filter buttons carry a selected state in their semantics
    // as well as in their colour.
    Box(
        Modifier.clip(RoundedCornerShape(2.dp)).background(bg)
            .selectable(selected = selected, enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp)
    ) {
        Text(label, color = fg, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * The size is in dp and is used for both the artwork and the initials circle. The fixture banner
 * passes 44 and the list rows pass 30.
 */
@Composable
private fun TeamCrest(url: String?, team: String, size: Int) {
    // With a non-blank URL, the artwork's fallback mark comes from teamInitials, which gives "FC"
    // when the name has no usable words.
    if (!url.isNullOrBlank()) {
        RemoteArtwork(url, "$team crest", Modifier.size(size.dp), ContentScale.Fit, teamInitials(team))
    } else {
        // Same rule as teamInitials but without the "FC" fallback. For example, "Home Team FC"
        // gives "HT", while a blank name leaves the circle empty.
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

/**
 * Shows the scan summary and Rescan button, an optional rescan warning, then one outcome. The
 * outcomes are: the fixture lies outside the guide window, no guide data, no matches, or the list
 * of matched channels.
 */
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
        // Disabled while any scan runs, and relabelled, so a second Rescan press cannot bump the
        // generation again mid-scan.
        FootballAction(
            label = if (scanLoading) "Scanning…" else "Rescan channels",
            selected = false,
            enabled = !scanLoading,
            onClick = onRescan,
        )
    }
    rescanWarning?.let {
        Spacer(Modifier.height(6.dp))
        Text(it, color = BelvaLinColors.textSecondary, fontSize = 9.sp)
    }

    Spacer(Modifier.height(10.dp))
    when {
        // Checked before the match list, so this card shows even if the resolution also carries
        // matches.
        resolution.availability == SportsChannelResolver.Availability.OUTSIDE_GUIDE_WINDOW -> {
            // Future or past is judged against the clock when this content is composed. A kick-off
            // later than now gives the future message.
            val now = System.currentTimeMillis()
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
            // Zero channels with guide data means there was nothing to match against. Any positive
            // count means guide data existed but nothing matched.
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
                    // Singular only for exactly one, so one match gives "1 channel" and three give
                    // "3 channels".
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
                // Adds one row per match to this list scope. Each row's play action passes its own
                // stream to onPlay.
                resolutionItems(resolution, onPlay, this)
            }
        }
    }
}

/**
 * One matched channel with its logo, name, programme title and programme time range. Activating it
 * with a click or Enter plays its stream.
 */
@Composable
private fun MatchedChannelRow(match: SportsChannelResolver.ChannelMatch, onPlay: (XtreamStream) -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    var focused by remember { mutableStateOf(false) }
    val active = hovered || focused
    // The same hover or focus highlight as the competition cards and fixture rows.
    // footballActivate comes before the padding, so the whole 58 dp row reacts.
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
            url = match.stream.iconUrl,
            contentDescription = match.stream.name,
            modifier = Modifier.size(38.dp),
            contentScale = ContentScale.Fit,
            fallbackMark = "TV",
        )
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // The channel name and the programme title each keep to one line, with ellipsis, so
            // every row keeps its fixed height.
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
        // The Play hint turns white while the row is active, to match the highlighted background.
        Text(
            "Play  ›",
            color = if (active) Color.White else BelvaLinColors.textSecondary,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

// Full-size centred loading placeholder for the football screen.
@Composable
private fun FootballLoading(text: String) {
    // Fills the space it is given and centres the shared loading component inside it.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        BelvaLinLoadingState(text)
    }
}

// Panel shown while the provider TV guide is being scanned.
@Composable
private fun FootballScanning() {
    // A full-width panel with a small spinner and fixed text. It is shown while no scan result
    // exists yet.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(BelvaLinColors.panel)
            .border(1.dp, BelvaLinColors.panelBorder, RoundedCornerShape(2.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = BelvaLinColors.textSecondary,
                strokeWidth = 2.dp
            )
            Spacer(modifier = Modifier.width(10.dp))
            Text(
                text = "Scanning provider TV Guide…",
                color = BelvaLinColors.textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Spacer(modifier = Modifier.height(7.dp))
        Text(
            text = "BelvaLin is checking the next 24 hours across your Live TV channels.",
            color = BelvaLinColors.textSecondary,
            fontSize = 10.sp
        )
        Text(
            text = "Depending on the size of your IPTV provider's channel list, this scan can take a little longer.",
            color = BelvaLinColors.textMuted,
            fontSize = 9.sp
        )
    }
}

@Composable
private fun FootballStateCard(title: String, message: String) {
    // The kind of message depends on the title alone, so changing a title string can change how
    // that card is styled.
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
    // The preview handler sees Enter before any child does and consumes the key-down, returning
    // true. Other keys and key-ups return false and go on as normal.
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

/**
 * Compares calendar dates in the system default zone, not UTC instants. A kick-off late at night
 * UTC can therefore fall on the next local day in a zone ahead of UTC.
 */
internal fun filteredFixtures(
    fixtures: List<SportsFixtureRepository.SportsFixture>,
    filter: FootballFilter
): List<SportsFixtureRepository.SportsFixture> {
    // The zone and today's date are read on every call. Results depend on when the call is made,
    // and two calls either side of midnight can differ.
    val zone = ZoneId.systemDefault()
    val today = LocalDate.now(zone)
    val tomorrow = today.plusDays(1)
    return fixtures.filter { fixture ->
        val fixtureDate = Instant.ofEpochMilli(fixture.kickoffUtcMillis).atZone(zone).toLocalDate()
        when (filter) {
            FootballFilter.TODAY -> fixtureDate == today
            FootballFilter.TOMORROW -> fixtureDate == tomorrow
            // Upcoming means today or later, so a fixture that kicked off earlier today still
            // appears.
            FootballFilter.UPCOMING -> !fixtureDate.isBefore(today)
        }
    }
}

/**
 * Prefers Today, then Tomorrow, then Upcoming. For example, a list with nothing today but three
 * fixtures tomorrow selects TOMORROW. Each check filters the whole list again.
 */
internal fun defaultFilter(fixtures: List<SportsFixtureRepository.SportsFixture>): FootballFilter = when {
    filteredFixtures(fixtures, FootballFilter.TODAY).isNotEmpty() -> FootballFilter.TODAY
    filteredFixtures(fixtures, FootballFilter.TOMORROW).isNotEmpty() -> FootballFilter.TOMORROW
    else -> FootballFilter.UPCOMING
}

/**
 * Takes epoch milliseconds, like the fixture kick-off values.
 */
private fun formatFixtureTime(value: Long): String {
    return Instant.ofEpochMilli(value).atZone(ZoneId.systemDefault()).format(footballTimeFormatter)
}

/**
 * Returns "Today" or "Tomorrow" when the local date matches. Any other date, including past ones,
 * goes through the day formatter.
 */
private fun formatFixtureDay(value: Long): String {
    val date = Instant.ofEpochMilli(value).atZone(ZoneId.systemDefault()).toLocalDate()
    val today = LocalDate.now(ZoneId.systemDefault())
    return when (date) {
        today -> "Today"
        today.plusDays(1) -> "Tomorrow"
        else -> date.format(footballDayFormatter)
    }
}

/**
 * Takes epoch milliseconds and gives the combined day and time from footballFullFormatter.
 */
private fun formatFixtureFull(value: Long): String {
    return Instant.ofEpochMilli(value).atZone(ZoneId.systemDefault()).format(footballFullFormatter)
}

/**
 * Takes epoch seconds, unlike the fixture formatters. Passing milliseconds here would give a time
 * far in the future.
 */
private fun formatProgrammeTime(seconds: Long): String {
    return Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault()).format(footballTimeFormatter)
}

/**
 * Splits on single spaces and drops blank pieces, so repeated spaces do not create empty words. It
 * then takes the first letter of each of the first two words, upper-cased, with "FC" when nothing
 * remains.
 */
private fun teamInitials(name: String): String {
    return name.split(' ')
        .filter { it.isNotBlank() }
        .take(2)
        .joinToString(separator = "") { it.first().uppercase() }
        .ifBlank { "FC" }
}

/**
 * For example, 120 scanned channels, 80 with guide data, 2 matches and a fresh 3400 ms scan give
 * "120 channels • 80 with guide • 2 matched • Scanned in 3.4s". A cached result shows "Cached
 * scan" and no time.
 */
private fun scanSummary(resolution: SportsChannelResolver.Resolution): String {
    val timing = if (resolution.fromCache) "Cached scan" else "Scanned in ${formatDuration(resolution.scanDurationMillis)}"
    return "${resolution.scannedChannelCount} channels  •  ${resolution.channelsWithGuideCount} with guide  •  ${resolution.matches.size} matched  •  $timing"
}

/**
 * For example, 850 gives "850ms", 3400 gives "3.4s", and 12500 gives "12s", because integer
 * division drops the fraction. Locale.UK keeps the decimal separator a dot.
 */
private fun formatDuration(ms: Long): String = when {
    ms < 1000 -> "${ms}ms"
    ms < 10000 -> String.format(Locale.UK, "%.1fs", ms / 1000.0)
    else -> "${ms / 1000}s"
}

// One fixture as a row with kickoff time, both teams and a channels link;
// highlighted while hovered or focused.
@Composable
private fun FixtureRow(
    fixture: SportsFixtureRepository.SportsFixture,
    onClick: (SportsFixtureRepository.SportsFixture) -> Unit
) {
    // Keeps the same hover and focus pattern as the competition card. Either state makes the row
    // active.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    var focused by remember { mutableStateOf(false) }
    val active = hovered || focused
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
        // The fixed 78 dp column lines up kick-off times down the list, whatever the team name
        // lengths.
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
        // Home is on the left and away on the right, with the home name drawn in the brighter
        // primary colour.
        TeamCrest(fixture.homeTeamLogoUrl, fixture.homeTeam, 30)
        Spacer(Modifier.width(8.dp))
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
        TeamCrest(fixture.awayTeamLogoUrl, fixture.awayTeam, 30)
        Spacer(Modifier.width(16.dp))
        // The hint turns white while the row is active, like the Play hint in matched channel
        // rows.
        Text(
            "Find channels  ›",
            color = if (active) Color.White else BelvaLinColors.textSecondary,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

// The football screen's top-level helpers: accessors and setters for the screen's state,
// hover and focus helpers for cards and rows, the list and grid content
// builders, and the navigation and selection callbacks.

private fun setSelectedLeague(selectedLeagueState: MutableState<SportsLeague?>, league: SportsLeague?) {
    // Each helper here reads or writes one MutableState passed in by the caller. The state itself
    // stays owned by FootballScreen.
    selectedLeagueState.value = league
}

private fun getSelectedLeague(selectedLeagueState: MutableState<SportsLeague?>): SportsLeague? {
    return selectedLeagueState.value
}

private fun setFixtures(fixturesState: MutableState<List<SportsFixture>>, fixtures: List<SportsFixture>) {
    fixturesState.value = fixtures
}

private fun setFixturesLoading(fixturesLoadingState: MutableState<Boolean>, value: Boolean) {
    fixturesLoadingState.value = value
}

private fun getFixturesError(fixturesErrorState: MutableState<String?>): String? {
    return fixturesErrorState.value
}

private fun setFixturesError(fixturesErrorState: MutableState<String?>, value: String?) {
    fixturesErrorState.value = value
}

private fun getUsingStaleFixtures(usingStaleFixturesState: MutableState<Boolean>): Boolean {
    return usingStaleFixturesState.value
}

private fun setUsingStaleFixtures(usingStaleFixturesState: MutableState<Boolean>, value: Boolean) {
    usingStaleFixturesState.value = value
}

private fun getSelectedFilter(selectedFilterState: MutableState<FootballFilter>): FootballFilter {
    return selectedFilterState.value
}

private fun setSelectedFilter(selectedFilterState: MutableState<FootballFilter>, filter: FootballFilter) {
    selectedFilterState.value = filter
}

private fun getSelectedFixture(selectedFixtureState: MutableState<SportsFixture?>): SportsFixture? {
    return selectedFixtureState.value
}

private fun setSelectedFixture(selectedFixtureState: MutableState<SportsFixture?>, fixture: SportsFixture?) {
    selectedFixtureState.value = fixture
}

private fun getResolution(
    resolutionState: MutableState<SportsChannelResolver.Resolution?>
): SportsChannelResolver.Resolution? {
    return resolutionState.value
}

private fun setResolution(
    resolutionState: MutableState<SportsChannelResolver.Resolution?>,
    resolution: SportsChannelResolver.Resolution?
) {
    resolutionState.value = resolution
}

private fun getScanLoading(scanLoadingState: MutableState<Boolean>): Boolean {
    return scanLoadingState.value
}

private fun setScanLoading(scanLoadingState: MutableState<Boolean>, value: Boolean) {
    scanLoadingState.value = value
}

private fun getScanError(scanErrorState: MutableState<String?>): String? {
    return scanErrorState.value
}

private fun setScanError(scanErrorState: MutableState<String?>, value: String?) {
    scanErrorState.value = value
}

private fun getRescanWarning(rescanWarningState: MutableState<String?>): String? {
    return rescanWarningState.value
}

private fun setRescanWarning(rescanWarningState: MutableState<String?>, value: String?) {
    rescanWarningState.value = value
}

private fun getScanGeneration(scanGenerationState: MutableIntState): Int {
    return scanGenerationState.intValue
}

private fun setScanGeneration(scanGenerationState: MutableIntState, value: Int) {
    scanGenerationState.intValue = value
}

// Back steps out of the fixture detail first, then out of the league, and only then leaves the screen.
private fun footballScreenBack(
    state: BelvaLinDesktopState,
    onBackHome: () -> Unit,
    selectedFixtureState: MutableState<SportsFixture?>,
    resolutionState: MutableState<SportsChannelResolver.Resolution?>,
    scanErrorState: MutableState<String?>,
    rescanWarningState: MutableState<String?>,
    selectedLeagueState: MutableState<SportsLeague?>,
    fixturesState: MutableState<List<SportsFixture>>,
    fixturesErrorState: MutableState<String?>,
    usingStaleFixturesState: MutableState<Boolean>,
) {
    // The order matters: an open fixture is closed before the league, and only with neither set
    // does back leave the screen.
    when {
        getSelectedFixture(selectedFixtureState) != null -> {
            // Playback is stopped only when leaving a fixture's detail, since that is the only
            // view that can start football playback.
            state.stopPlayback()
            setSelectedFixture(selectedFixtureState, null)
            setResolution(resolutionState, null)
            setScanError(scanErrorState, null)
            setRescanWarning(rescanWarningState, null)
        }
        getSelectedLeague(selectedLeagueState) != null -> {
            // Emptying the list and clearing the error and stale flag means that reopening a
            // league starts blank while its load runs.
            setSelectedLeague(selectedLeagueState, null)
            setFixtures(fixturesState, emptyList())
            setFixturesError(fixturesErrorState, null)
            setUsingStaleFixtures(usingStaleFixturesState, false)
        }
        else -> onBackHome()
    }
}

private fun competitionCardIsHovered(hoveredState: State<Boolean>): Boolean {
    return hoveredState.value
}

private fun competitionCardIsFocused(focusedState: MutableState<Boolean>): Boolean {
    return focusedState.value
}

private fun setCompetitionCardFocused(focusedState: MutableState<Boolean>, value: Boolean) {
    focusedState.value = value
}

private fun fixtureRowIsHovered(hoveredState: State<Boolean>): Boolean {
    return hoveredState.value
}

private fun fixtureRowIsFocused(focusedState: MutableState<Boolean>): Boolean {
    return focusedState.value
}

private fun setFixtureRowFocused(focusedState: MutableState<Boolean>, value: Boolean) {
    focusedState.value = value
}

private fun matchedChannelRowIsHovered(hoveredState: State<Boolean>): Boolean {
    return hoveredState.value
}

private fun matchedChannelRowIsFocused(focusedState: MutableState<Boolean>): Boolean {
    return focusedState.value
}

private fun setMatchedChannelRowFocused(focusedState: MutableState<Boolean>, value: Boolean) {
    focusedState.value = value
}

private fun footballActionIsHovered(hoveredState: State<Boolean>): Boolean {
    return hoveredState.value
}

private fun footballActionIsFocused(focusedState: MutableState<Boolean>): Boolean {
    return focusedState.value
}

private fun setFootballActionFocused(focusedState: MutableState<Boolean>, value: Boolean) {
    focusedState.value = value
}

private fun footballStreamSelected(
    state: BelvaLinDesktopState,
    resolutionState: MutableState<SportsChannelResolver.Resolution?>,
    stream: XtreamStream
) {
    // The group is every matched stream, in the order of the resolution's matches, including the
    // chosen one.
    val group = getResolution(resolutionState)?.matches.orEmpty().map { it.stream }
    // Playback needs the matched channel group; nothing is played without one.
    if (group.isNotEmpty()) {
        // Both the chosen stream and its group go to the desktop state, which does the playback.
        state.playFootballLive(stream, group)
    }
}

private fun onFilterSelected(selectedFilterState: MutableState<FootballFilter>, filter: FootballFilter) {
    selectedFilterState.value = filter
}

/**
 * Clears all scan state for the fixture and resets the generation to 0, so the next scan is a
 * first scan.
 */
private fun onFixtureSelected(
    selectedFixtureState: MutableState<SportsFixtureRepository.SportsFixture?>,
    resolutionState: MutableState<SportsChannelResolver.Resolution?>,
    scanErrorState: MutableState<String?>,
    rescanWarningState: MutableState<String?>,
    scanGenerationState: MutableIntState,
    fixture: SportsFixture
) {
    selectedFixtureState.value = fixture
    resolutionState.value = null
    scanErrorState.value = null
    rescanWarningState.value = null
    scanGenerationState.intValue = 0
}

private fun onLeagueSelected(
    selectedLeagueState: MutableState<SportsLeague?>,
    league: SportsLeague
) {
    selectedLeagueState.value = league
}

/**
 * Lazy keys must be unique within the grid. Compose rejects duplicate keys, so league ids must not
 * repeat in the list.
 */
private fun leagueKey(league: SportsLeague) = league.id

private fun competitionsGrid(
    leagues: List<SportsLeague>,
    onLeague: (SportsLeague) -> Unit,
    scope: LazyGridScope
) {
    // gridItems is the lazy grid items function imported under another name, to keep it apart from
    // the list version.
    scope.gridItems(
        leagues,
        key = ::leagueKey,
    ) { league ->
        CompetitionCard(
            league = league,
            onClick = onLeague,
        )
    }
}

private fun competitionCardFocusChanged(
    focusedState: MutableState<Boolean>,
    state: FocusState
) {
    focusedState.value = state.isFocused
}

/**
 * Used as the lazy list key, so fixture ids must be unique within the filtered list.
 */
private fun fixtureKey(fixture: SportsFixture) = fixture.id

private fun fixturesListContent(
    visible: List<SportsFixture>,
    onFixture: (SportsFixture) -> Unit,
    scope: LazyListScope
) {
    // The keys let each row keep its hover and focus state when the filter changes the visible
    // list.
    scope.items(
        visible,
        key = ::fixtureKey,
    ) { fixture ->
        FixtureRow(
            fixture = fixture,
            onClick = onFixture,
        )
    }
}

private fun fixtureRowFocusChanged(
    focusedState: MutableState<Boolean>,
    state: FocusState
) {
    // Copies only isFocused, so a row counts as focused only while it holds focus itself.
    focusedState.value = state.isFocused
}

/**
 * One MatchedChannelRow per match, keyed by stream id so focus survives list updates.
 */
private fun resolutionItems(
    resolution: SportsChannelResolver.Resolution,
    onPlay: (XtreamStream) -> Unit,
    scope: LazyListScope
) {
    // Stream ids serve as keys, so the same stream must not appear in two matches of one
    // resolution.
    scope.items(resolution.matches, key = { it.stream.id }) { match ->
        MatchedChannelRow(match, onPlay)
    }
}
