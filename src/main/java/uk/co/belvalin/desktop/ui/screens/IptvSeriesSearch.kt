package uk.co.belvalin.desktop.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.iptv.XtreamSeries

class IptvSeriesSearch(
    private val searchActive: Boolean,
    private val state: BelvaLinDesktopState,
    private val searchResults: MutableState<List<XtreamSeries>>,
    private val searchLoading: MutableState<Boolean>,
    private val query: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        when {
            // An inactive search clears results and loading without scanning any series.
            !searchActive -> {
                setSeriesSearchResults(searchResults, emptyList())
                setSeriesSearchLoading(searchLoading, false)
                return
            }
        }
        // Loading is set before the scan and cleared after it.
        setSeriesSearchLoading(searchLoading, true)
        // Keeps names containing the query, ignoring case: prefix matches first, then
        // alphabetical.
        setSeriesSearchResults(
            searchResults,
            state.allSeries()
                .asSequence()
                .filter { it.name.contains(query, ignoreCase = true) }
                .sortedWith(SeriesSearchNameComparator(SeriesSearchPrefixComparator(query)))
                .toList(),
        )
        setSeriesSearchLoading(searchLoading, false)
    }
}
