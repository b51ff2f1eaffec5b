package uk.co.belvalin.desktop.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.core.BelvaLinSection
import uk.co.belvalin.desktop.data.iptv.XtreamSeries

// The series screen keeps its search, sort, filter and selection state and hands
// them to the shell's content.
@Composable
fun IptvSeriesScreen(
    state: BelvaLinDesktopState,
    onNavigate: (BelvaLinSection) -> Unit,
    onBackHome: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val session = state.iptvSession
    // Keyed on the session: search text, results, sort and filter reset when the session changes.
    val series = remember(session) { mutableStateOf("") }
    val seriesResults = remember(session) { mutableStateOf<List<XtreamSeries>>(emptyList()) }
    val seriesLoading = remember(session) { mutableStateOf(false) }
    val seriesSort = remember(session) { mutableStateOf(IptvCatalogueSort.DEFAULT) }
    val seriesFilter = remember(session) { mutableStateOf(IptvCatalogueFilter.ALL) }
    // Unkeyed, so the selection survives a session change; seeding from the request shows it on
    // the first frame, before the effect runs.
    val selectedSeries = remember { mutableStateOf(state.requestedSeries) }

    // Opens a series requested from elsewhere, then clears the request.
    LaunchedEffect(state.requestedSeries) {
        state.requestedSeries?.let {
            selectedSeries.value = it
            // Clearing restarts this effect with null, which does nothing, so each request applies
            // once.
            state.clearRequestedSeries()
        }
    }
    IptvScreenShell("Series", onBackHome) {
        seriesScreenContent(
            state,
            onNavigate,
            seriesResults,
            seriesLoading,
            selectedSeries,
            series,
            seriesSort,
            seriesFilter,
            scope,
        )
    }
}
