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
import androidx.compose.foundation.lazy.grid.items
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
import kotlinx.coroutines.launch
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.iptv.XtreamMovie
import uk.co.belvalin.desktop.ui.BelvaLinBackHandler
import uk.co.belvalin.desktop.ui.theme.BelvaLinColors

// Movies screen body: category sidebar, catalogue controls and movie grid,
// or the detail pane of the opened movie.
@Composable
private fun IptvMoviesScreenContent(
    state: BelvaLinDesktopState,
    onNavigate: (String) -> Unit,
    searchResults: MutableState<List<XtreamMovie>>,
    searchLoading: MutableState<Boolean>,
    selectedMovie: MutableState<XtreamMovie?>,
    search: MutableState<String>,
    sort: MutableState<IptvCatalogueSort>,
    filter: MutableState<IptvCatalogueFilter>,
    scope: CoroutineScope,
) {
    val session = state.iptvSession
    // Without a session only the connect prompt is shown.
    if (session == null) {
        IptvConnectRequired(onNavigate)
        return
    }
    // The detail pane takes over the whole screen, and back closes it and returns to the grid.
    selectedMovie.value?.let { movie ->
        BelvaLinBackHandler(state) { selectedMovie.value = null }
        IptvMovieDetailsPane(
            state = state,
            session = session,
            movie = movie,
            onClose = { selectedMovie.value = null },
        )
        return
    }
    val categories = state.movieCategoriesForDisplay
    val selectedCategory = categories.firstOrNull { it.id == state.selectedMovieCategoryId }
    val query = search.value.trim()
    // A query counts only once it has at least 2 characters after trimming. For example, " a "
    // trims to "a", which is too short and shows the hint message instead of results.
    val searchActive = query.length >= 2
    // Keyed on server, user and trimmed query. A change to any of them cancels the running search
    // and starts a new one, and whitespace-only edits do not restart it.
    LaunchedEffect(session.serverUrl, session.username, query) {
        movieSearchEffect(searchActive, state, searchResults, searchLoading, query)
    }
    LaunchedEffect(state.playbackProgressRevision, state.selectedMovieCategoryId) {
        state.allMovieProgress()
    }
    // Progress is reread when the session changes or the progress revision moves.
    val progressById = remember(session.serverUrl, session.username, state.playbackProgressRevision) { state.allMovieProgress() }
    // Watched and resumable ids are kept as sets for membership tests in the filter and tiles.
    val watchedIds = remember(progressById) { progressById.values.filter { it.watched }.mapTo(LinkedHashSet()) { it.itemId } }
    val inProgressIds = remember(progressById) { progressById.values.filter { it.resumable }.mapTo(LinkedHashSet()) { it.itemId } }
    // Search results replace the category list only while a search is active.
    val sourceItems = if (searchActive) searchResults.value else state.movies
    // The catalogue is re-sorted and re-filtered whenever the source list, controls, favourites or
    // progress change.
    val visibleMovies = remember(
        sourceItems,
        sort.value,
        filter.value,
        state.favouriteMovieIds,
        inProgressIds,
        watchedIds,
        state.playbackProgressRevision,
    ) {
        applyMovieCatalogueTools(
            items = sourceItems,
            sort = sort.value,
            filter = filter.value,
            favouriteIds = state.favouriteMovieIds,
            inProgressIds = inProgressIds,
            watchedIds = watchedIds,
        )
    }

    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        IptvCategorySidebar(
            title = "CATEGORIES",
            count = categories.size.toString(),
            categories = categories,
            selectedId = state.selectedMovieCategoryId,
            onSelect = { category ->
                scope.launch {
                    // Search is cleared before the category switch so the grid falls back to the
                    // category list rather than staying on search results.
                    search.value = ""
                    state.selectMovieCategory(category)
                }
            },
            modifier = Modifier.width(220.dp).fillMaxHeight(),
        )
        Column(Modifier.weight(1f).fillMaxHeight()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column {
                    Text(
                        text = when {
                            searchActive -> "Search Movies"
                            // A selected category with no name falls back to "Movies".
                            selectedCategory != null -> selectedCategory.name ?: "Movies"
                            else -> "Movies"
                        },
                        color = BelvaLinColors.textPrimary,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = if (searchActive) {
                            "${searchResults.value.size} results across ${formatCount(state.iptvContentStatus?.movieCount)} movies"
                        } else {
                            "${state.movies.size} in category • ${formatCount(state.iptvContentStatus?.movieCount)} movies total"
                        },
                        color = BelvaLinColors.textMuted,
                        fontSize = 10.sp,
                    )
                }
                Spacer(Modifier.weight(1f))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IptvCatalogueSortControl(sort.value) { sort.value = it }
                    IptvCatalogueFilterControl(filter.value) { filter.value = it }
                    IptvSearchField(
                        value = search.value,
                        onValueChange = { search.value = it },
                        placeholder = "Search movies…",
                    )
                }
            }
            Spacer(Modifier.height(14.dp))
            // Order matters here. The short-query hint wins over everything else, then a running
            // search, then the initial load, and only after those the empty-result message.
            when {
                query.isNotBlank() && !searchActive -> IptvCatalogueMessage("Type at least 2 characters to search the full movie catalogue.")
                searchLoading.value -> IptvLoadingPanel("Searching Movies…")
                // The loading panel is shown only while no movies are held yet, so a refresh keeps
                // the current grid visible.
                state.iptvLoading && state.movies.isEmpty() -> IptvLoadingPanel(state.iptvProgress ?: "Loading Movies…")
                visibleMovies.isEmpty() -> IptvCatalogueMessage(
                    if (filter.value == IptvCatalogueFilter.ALL) "No movies are available in this view."
                    else "No movies in this view match the selected filter."
                )
                else -> {
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(142.dp),
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Keys come from movie ids, so ids must be unique within the visible list
                        // or the lazy grid rejects the duplicate key.
                        items(visibleMovies, key = { "desktop-iptv-movie-${it.id}" }) { movie ->
                            val isFavourite = state.isFavouriteMovie(movie.id)
                            val progress = progressById[movie.id]
                            IptvMovieTile(
                                movie = movie,
                                details = state.movieDetails(movie.id),
                                progress = progress,
                                isFavourite = isFavourite,
                                isWatched = movie.id in watchedIds,
                                onFavouriteToggle = { state.toggleFavouriteMovie(movie) },
                                onClick = { selectedMovie.value = movie },
                            )
                        }
                    }
                }
            }
        }
    }
}
