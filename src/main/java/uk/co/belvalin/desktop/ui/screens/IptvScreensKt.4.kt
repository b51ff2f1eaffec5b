@file:JvmName("IptvScreensKt")

package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.iptv.XtreamSeries
import uk.co.belvalin.desktop.ui.BelvaLinBackHandler
import uk.co.belvalin.desktop.ui.theme.BelvaLinColors

/**
 * Body of the series screen: asks for a connection when there is no session, shows the details
 * pane of an opened series, or else the category sidebar with the search, sort/filter controls
 * and the grid of series.
 */
@Composable
private fun IptvSeriesScreenContent(
    state: BelvaLinDesktopState,
    onNavigate: (String) -> Unit,
    searchResults: MutableState<List<XtreamSeries>>,
    searchLoading: MutableState<Boolean>,
    selectedSeries: MutableState<XtreamSeries?>,
    search: MutableState<String>,
    sort: MutableState<IptvCatalogueSort>,
    filter: MutableState<IptvCatalogueFilter>,
    scope: CoroutineScope
) {
    val session = state.iptvSession
    if (session == null) {
        IptvConnectRequired(onNavigate)
        return
    }
    val openedSeries = selectedSeries.value
    if (openedSeries != null) {
        // Back is only intercepted while details are open and returns to the grid instead of
        // leaving the screen.
        BelvaLinBackHandler(state) { selectedSeries.value = null }
        IptvSeriesDetailsPane(state, session, openedSeries) { selectedSeries.value = null }
        return
    }
    val categories = state.seriesCategoriesForDisplay
    // With no matching id, the title falls back to "Series".
    val selectedCategory = categories.firstOrNull { category -> category.id == state.selectedSeriesCategoryId }
    val query = search.value.trim()
    // The full catalogue is only searched once the query has at least two characters.
    val searchActive = query.length >= 2
    // Keying on the session and the trimmed query cancels the previous run whenever one of them
    // changes, so a new account or query starts its search afresh.
    LaunchedEffect(session.serverUrl, session.username, query) {
        // Below two characters, stale results and a stuck spinner are cleared, so the grid falls
        // back to the category list.
        if (!searchActive) {
            searchResults.value = emptyList()
            searchLoading.value = false
            return@LaunchedEffect
        }
        searchLoading.value = true
        searchResults.value = state.searchSeries(query)
        searchLoading.value = false
    }
    // Recomputed when playback progress changes or another server or account is connected, since
    // the watched set depends on both.
    val watchedSeriesIds = remember(state.playbackProgressRevision, session.serverUrl, session.username) {
        state.watchedSeriesIds()
    }
    val inProgressSeriesIds = remember(state.playbackProgressRevision, session.serverUrl, session.username) {
        state.seriesInProgressIds()
    }
    // A two-character query swaps the category's series for catalogue-wide search results; sort
    // and filter apply to either.
    val sourceItems = if (searchActive) searchResults.value else state.series
    // The progress revision is a key as well, so badges and filters refresh even when the id sets
    // compare equal.
    val visibleSeries = remember(
        sourceItems,
        sort.value,
        filter.value,
        state.favouriteSeriesIds,
        inProgressSeriesIds,
        watchedSeriesIds,
        state.playbackProgressRevision
    ) {
        applySeriesCatalogueTools(sourceItems, sort.value, filter.value, state.favouriteSeriesIds, inProgressSeriesIds, watchedSeriesIds)
    }
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top
    ) {
        IptvCategorySidebar(
            "CATEGORIES",
            categories.size.toString(),
            categories,
            state.selectedSeriesCategoryId,
            { category -> onSeriesCategorySelected(scope, search, state, category) },
            Modifier.width(220.dp).fillMaxHeight()
        )
        Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column {
                    Text(
                        text = if (searchActive) "Search Series" else selectedCategory?.name ?: "Series",
                        color = BelvaLinColors.textPrimary,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Counts come from the unfiltered source list, not from visibleSeries.
                    val summary = if (searchActive) {
                        "${searchResults.value.size} results across ${formatCount(state.iptvContentStatus?.seriesCount)} series"
                    } else {
                        "${state.series.size} in category • ${formatCount(state.iptvContentStatus?.seriesCount)} series total"
                    }
                    Text(
                        text = summary,
                        color = BelvaLinColors.textMuted,
                        fontSize = 10.sp
                    )
                }
                Spacer(Modifier.weight(1f))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IptvCatalogueSortControl(sort.value, { sort.value = it })
                    IptvCatalogueFilterControl(filter.value, { filter.value = it })
                    IptvSearchField(search.value, { search.value = it }, "Search series…")
                }
            }
            Spacer(Modifier.height(14.dp))
            // Whitespace alone is blank, so only a real one-character query shows this hint; it is
            // checked before loading so the hint wins.
            if (search.value.isNotBlank() && !searchActive) {
                IptvCatalogueMessage("Type at least 2 characters to search the full series catalogue.")
            } else if (searchLoading.value) {
                IptvLoadingPanel("Searching Series…")
            } else if (state.iptvLoading && state.series.isEmpty()) {
                IptvLoadingPanel(state.iptvProgress ?: "Loading Series…")
            } else if (visibleSeries.isEmpty()) {
                IptvCatalogueMessage(
                    if (filter.value == IptvCatalogueFilter.ALL) "No series are available in this view." else "No series in this view match the selected filter."
                )
            } else {
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(142.dp),
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    seriesCatalogueGridItems(visibleSeries, state, watchedSeriesIds, inProgressSeriesIds, selectedSeries, this)
                }
            }
        }
    }
}
