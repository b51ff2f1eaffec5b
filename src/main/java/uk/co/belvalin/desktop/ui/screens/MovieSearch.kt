package uk.co.belvalin.desktop.ui.screens

import androidx.compose.runtime.MutableState

import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.iptv.XtreamMovie

private suspend fun searchMovies(
    searchActive: Boolean,
    state: BelvaLinDesktopState,
    searchResults: MutableState<List<XtreamMovie>>,
    searchLoading: MutableState<Boolean>,
    query: String,
) {
    // An inactive search clears stale results and any loading flag.
    if (!searchActive) {
        searchResults.value = emptyList()
        searchLoading.value = false
        return
    }
    searchLoading.value = true
    // An empty query matches every movie, and every name starts with it, so all sort by name
    // alone.
    val matches = state.allMovies()
        .asSequence()
        .filter { it.name.contains(query, ignoreCase = true) }
        .sortedWith(
            compareBy<XtreamMovie> { movie -> movie.name.startsWith(query, ignoreCase = true) == false }
                .thenBy { movie -> movie.name.lowercase() },
        )
        .toList()
    searchResults.value = matches
    searchLoading.value = false
}
