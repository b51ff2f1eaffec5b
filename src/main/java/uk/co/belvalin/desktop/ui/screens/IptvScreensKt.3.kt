package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.iptv.XtreamCategory
import uk.co.belvalin.desktop.data.iptv.XtreamSeries

// Callbacks and grid content used by the IPTV series screen.

// Clears the search and loads the chosen category in the background.
private fun onCategoryClick(scope: CoroutineScope, searchDelegate: MutableState<String>, state: BelvaLinDesktopState, category: XtreamCategory) {
    // The search is cleared right away, before the launched load starts, so the old query is gone
    // before the new category arrives.
    iptvSeriesSearchChanged(searchDelegate, "")
    scope.launch { loadSeriesCategory(state, category) }
}

private fun onChange(sortDelegate: MutableState<IptvCatalogueSort>, it: IptvCatalogueSort) = iptvSeriesSortSelected(sortDelegate, it)

private fun onChange(filterDelegate: MutableState<IptvCatalogueFilter>, it: IptvCatalogueFilter) = iptvSeriesFilterSelected(filterDelegate, it)

private fun onChange(searchDelegate: MutableState<String>, it: String) = iptvSeriesSearchChanged(searchDelegate, it)

private fun key(show: XtreamSeries): Any = show.id

private fun LazyGridScope.iptvSeriesGrid(
    visibleSeries: List<XtreamSeries>,
    state: BelvaLinDesktopState,
    watchedSeriesIds: Set<String>,
    inProgressSeriesIds: Set<String>,
    selectedSeriesDelegate: MutableState<XtreamSeries?>,
) {
    // Compose keeps each card's state with its series id when the list is filtered or re-sorted.
    // Two series with the same id in one list make the grid throw.
    items(visibleSeries, key = { show -> key(show) }) { show ->
        IptvSeriesCard(show, state, watchedSeriesIds, inProgressSeriesIds, selectedSeriesDelegate)
    }
}
