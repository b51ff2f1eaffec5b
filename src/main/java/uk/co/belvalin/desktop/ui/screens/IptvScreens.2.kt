package uk.co.belvalin.desktop.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.core.BelvaLinSection
import uk.co.belvalin.desktop.data.iptv.XtreamMovie

// Movies screen: keeps its search, sort, filter and selection state and hands the content to the shell.
// Search, sort and filter state is reset whenever the IPTV session changes.
@Composable
fun IptvMoviesScreen(
    state: BelvaLinDesktopState,
    onNavigate: (BelvaLinSection) -> Unit,
    onBackHome: () -> Unit
) {
    // Work started in this scope is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    val search = remember(state.iptvSession) { mutableStateOf("") }
    val searchResults = remember(state.iptvSession) { mutableStateOf(emptyList<XtreamMovie>()) }
    val searchLoading = remember(state.iptvSession) { mutableStateOf(false) }
    val movieSort = remember(state.iptvSession) { mutableStateOf(IptvCatalogueSort.DEFAULT) }
    val movieFilter = remember(state.iptvSession) { mutableStateOf(IptvCatalogueFilter.ALL) }
    // Not keyed on the session, so an open movie stays selected across session changes; it starts
    // from any pending request on first composition.
    val selectedMovie = remember { mutableStateOf(state.requestedMovie) }

    // A movie requested from elsewhere in the app is opened once, then the request is cleared.
    LaunchedEffect(state.requestedMovie) {
        state.requestedMovie?.let { movie ->
            selectedMovie.value = movie
            // Clearing the request reruns this effect with null, which the let skips; a later
            // request for the same movie then changes the key again and reopens it.
            state.clearRequestedMovie()
        }
    }

    IptvScreenShell(title = "Movies", onBackHome = onBackHome) {
        IptvMoviesContent(
            state = state,
            onNavigate = onNavigate,
            moviesState = searchResults,
            loadingState = searchLoading,
            selectedMovie = selectedMovie,
            searchQueryState = search,
            sortState = movieSort,
            filterState = movieFilter,
            scope = scope
        )
    }
}
