package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items as gridItems
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusState
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.iptv.XtreamStream
import uk.co.belvalin.desktop.data.sports.SportsChannelResolver
import uk.co.belvalin.desktop.data.sports.SportsFixtureRepository
import uk.co.belvalin.desktop.data.sports.SportsFixtureRepository.SportsFixture
import uk.co.belvalin.desktop.data.sports.SportsFixtureRepository.SportsLeague

// This file shows one part of the football screen's top-level helpers: accessors and setters for the
// screen's delegated state, hover and focus helpers for cards and rows, the list and grid content
// builders, and the navigation and selection callbacks. Members used here that are declared elsewhere:
//   internal fun CompetitionCard(league: SportsFixtureRepository.SportsLeague, onClick: (SportsFixtureRepository.SportsLeague) -> Unit)
//   internal fun FixtureRow(fixture: SportsFixtureRepository.SportsFixture, onClick: (SportsFixtureRepository.SportsFixture) -> Unit)
//   private fun setSelectedLeague(selectedLeagueState: MutableState<SportsFixtureRepository.SportsLeague?>, league: SportsFixtureRepository.SportsLeague?)
//   private fun getSelectedLeague(selectedLeagueState: MutableState<SportsFixtureRepository.SportsLeague?>): SportsFixtureRepository.SportsLeague?
//   private fun setFixtures(fixturesState: MutableState<List<SportsFixtureRepository.SportsFixture>>, fixtures: List<SportsFixtureRepository.SportsFixture>)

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

/**
 * The scan generation is held as an int state, so reads and writes use intValue without boxing.
 */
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
    when {
        getSelectedFixture(selectedFixtureState) != null -> {
            // Playback is stopped before the fixture is cleared, so leaving the detail view never
            // leaves its stream running.
            state.stopPlayback()
            // The resolution and both scan messages belong to this fixture and are cleared with
            // it, so they never show against the next fixture opened.
            setSelectedFixture(selectedFixtureState, null)
            setResolution(resolutionState, null)
            setScanError(scanErrorState, null)
            setRescanWarning(rescanWarningState, null)
        }
        getSelectedLeague(selectedLeagueState) != null -> {
            // Leaving a league also drops its fixture list, its error and the stale flag, so the
            // next league starts empty rather than showing the previous league's rows.
            setSelectedLeague(selectedLeagueState, null)
            setFixtures(fixturesState, emptyList())
            setFixturesError(fixturesErrorState, null)
            setUsingStaleFixtures(usingStaleFixturesState, false)
        }
        else -> onBackHome()
    }
}

/**
 * Hover is read-only State because the interaction source produces it; focus is MutableState
 * because the focus callbacks below write it.
 */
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
    // A null resolution and a resolution with no matches both give an empty group here.
    val group = getResolution(resolutionState)?.matches.orEmpty().map { it.stream }
    // Playback needs the matched channel group; nothing is played without one.
    if (group.isNotEmpty()) {
        // The whole matched group is passed alongside the chosen stream, not only the stream
        // itself.
        state.playFootballLive(stream, group)
    }
}

private fun onFilterSelected(selectedFilterState: MutableState<FootballFilter>, filter: FootballFilter) {
    selectedFilterState.value = filter
}

private fun onFixtureSelected(
    selectedFixtureState: MutableState<SportsFixtureRepository.SportsFixture?>,
    resolutionState: MutableState<SportsChannelResolver.Resolution?>,
    scanErrorState: MutableState<String?>,
    rescanWarningState: MutableState<String?>,
    scanGenerationState: MutableIntState,
    fixture: SportsFixture
) {
    // Selecting a fixture starts from a clean detail view: the previous fixture's resolution and
    // messages are dropped and the scan generation goes back to 0.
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
 * Grid items are keyed by league id, so focus and scroll position follow a league when the list
 * reorders. Compose lazy layouts require these keys to be unique; two leagues with the same id
 * make the grid throw.
 */
private fun leagueKey(league: SportsLeague) = league.id

private fun competitionsGrid(
    leagues: List<SportsLeague>,
    onLeague: (SportsLeague) -> Unit,
    scope: LazyGridScope
) {
    val leaguesCopy = leagues
    scope.gridItems(
        leaguesCopy,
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
    // isFocused is true only when the card itself holds focus, not when focus sits on a child.
    focusedState.value = state.isFocused
}

/**
 * Rows are keyed by fixture id; as with leagues, ids must be unique within the shown list or the
 * lazy list throws.
 */
private fun fixtureKey(fixture: SportsFixture) = fixture.id

/**
 * Only the fixtures passed in as visible are laid out; any filtering happens before this call.
 */
private fun fixturesListContent(
    visible: List<SportsFixture>,
    onFixture: (SportsFixture) -> Unit,
    scope: LazyListScope
) {
    val fixtures = visible
    scope.items(
        fixtures,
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
    // As with cards, only the row's own focus counts here, not focus held by a child.
    focusedState.value = state.isFocused
}
