package uk.co.belvalin.desktop.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.sports.SportsChannelResolver
import uk.co.belvalin.desktop.data.sports.SportsFixtureRepository
import uk.co.belvalin.desktop.ui.BelvaLinBackHandler

/**
 * Locale.UK keeps day and month names in English whatever the system locale is.
 */
private val footballTimeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.UK)
private val footballDayFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE d MMM", Locale.UK)
/**
 * The bullet character separates the date and the 24-hour time in the combined label.
 */
private val footballFullFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE d MMM \u2022 HH:mm", Locale.UK)

@Composable
fun FootballScreen(
    state: BelvaLinDesktopState,
    onBackHome: () -> Unit,
) {
    val session = state.iptvSession
    val scope = rememberCoroutineScope()
    val leagues = remember { mutableStateOf<List<SportsFixtureRepository.SportsLeague>>(emptyList()) }
    val leagueError = remember { mutableStateOf<String?>(null) }
    val selectedLeague = remember { mutableStateOf<SportsFixtureRepository.SportsLeague?>(null) }
    val fixtures = remember { mutableStateOf<List<SportsFixtureRepository.SportsFixture>>(emptyList()) }
    val fixturesLoading = remember { mutableStateOf(false) }
    val fixturesError = remember { mutableStateOf<String?>(null) }
    val usingStaleFixtures = remember { mutableStateOf(false) }
    val selectedFilter = remember { mutableStateOf(FootballFilter.UPCOMING) }
    val selectedFixture = remember { mutableStateOf<SportsFixtureRepository.SportsFixture?>(null) }
    val resolution = remember { mutableStateOf<SportsChannelResolver.Resolution?>(null) }
    val scanLoading = remember { mutableStateOf(false) }
    val scanError = remember { mutableStateOf<String?>(null) }
    val rescanWarning = remember { mutableStateOf<String?>(null) }
    val scanGeneration = remember { mutableIntStateOf(0) }

    // Steps back one level: fixture detail, then league fixtures, then home.
    fun back() {
        when {
            // Scan state is cleared here so it does not carry over into the next fixture opened.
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

    BelvaLinBackHandler(state, ::back)

    LaunchedEffect(Unit) {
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
    // Clearing the selection restarts it with nothing to load.
    LaunchedEffect(selectedLeague.value?.id) {
        val league = selectedLeague.value ?: return@LaunchedEffect
        fixturesLoading.value = true
        fixturesError.value = null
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

    // Any change to the fixture, the account's server or user, or the scan counter restarts the
    // scan. Compose cancels the previous run first. Bumping scanGeneration is therefore the only
    // way to rescan the same fixture.
    LaunchedEffect(selectedFixture.value?.id, session?.serverUrl, session?.username, scanGeneration.intValue) {
        val fixture = selectedFixture.value ?: return@LaunchedEffect
        val activeSession = session ?: return@LaunchedEffect
        // The counter is reset to 0 when a fixture is chosen. A fixture's first scan is never a
        // rescan; only the rescan button makes this true.
        val rescan = scanGeneration.intValue > 0
        // The current result is captured before resolving, so a failed rescan can put it back.
        val previous = resolution.value
        scanLoading.value = true
        scanError.value = null
        rescanWarning.value = null
        SportsChannelResolver.resolve(activeSession, fixture, rescan).fold(
            onSuccess = { resolved ->
                resolution.value = resolved
            },
            onFailure = { error ->
                if (rescan && previous != null) {
                    resolution.value = previous
                    rescanWarning.value = "Fresh TV Guide scan failed. Previous channel results are still shown."
                } else {
                    resolution.value = null
                    scanError.value = error.message ?: "The provider TV Guide could not be scanned."
                }
            },
        )
        scanLoading.value = false
    }

    when {
        // With no IPTV session, nothing else can be shown, whatever is selected.
        session == null -> FootballMessageScreen(
            "Football",
            "Connect an IPTV account with Live TV to use the Football guide.",
            onBackHome,
        )

        selectedFixture.value != null -> FootballFixtureDetail(
            selectedFixture.value!!,
            resolution.value,
            scanLoading.value,
            scanError.value,
            rescanWarning.value,
            ::back,
            { scanGeneration.intValue += 1 },
            { stream -> state.playFootballStream(stream, resolution.value) },
        )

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
                scanError.value = null
                rescanWarning.value = null
                scanGeneration.intValue = 0
                selectedFixture.value = fixture
            },
            {
                val league = selectedLeague.value ?: return@FootballFixtures
                // A refresh repeats the load outside the keyed effect, because the league id has
                // not changed and the effect would not rerun.
                scope.launch {
                    fixturesLoading.value = true
                    fixturesError.value = null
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
            ::back,
        )

        else -> FootballCompetitions(
            leagues.value,
            leagueError.value,
            { league -> selectedLeague.value = league },
            onBackHome,
        )
    }
}
