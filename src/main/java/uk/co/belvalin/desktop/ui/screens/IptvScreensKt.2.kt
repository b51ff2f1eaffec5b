package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.iptv.XtreamCategory
import uk.co.belvalin.desktop.data.iptv.XtreamMovie

// Clears the search text, then loads the chosen movie category in the background.
private fun onMovieCategorySelected(
    scope: CoroutineScope,
    search: MutableState<String>,
    state: BelvaLinDesktopState,
    category: XtreamCategory,
) {
    search.value = ""
    scope.launch { state.selectIptvMovieCategory(category) }
}

private fun LazyGridScope.movieItems(
    visibleMovies: List<XtreamMovie>,
    progressById: Map<String, Float>,
    state: BelvaLinDesktopState,
    watchedIds: Set<String>,
    selectedMovie: androidx.compose.runtime.MutableState<XtreamMovie?>,
) {
    // Keys must be unique movie ids; a duplicate id makes the lazy grid throw. Stable keys keep
    // each card's state when the list changes.
    items(visibleMovies, key = { it.id }) { movie ->
        val progress = progressById[movie.id]
        // Truncates rather than rounds: 0.678 gives "67%". The empty fallback never shows, because
        // content uses pct only when progress exists.
        val pct = progress?.let { "${(it * 100).toInt()}%" } ?: ""
        // Movies without a progress entry show "On demand".
        val content = progress?.let { "Resume · $pct" } ?: "On demand"
        CatalogueGridCard(
            title = movie.displayTitle,
            content = content,
            imageUrl = state.xtreamClient?.movieIcon(movie),
            progress = progress,
            watched = movie.id in watchedIds,
            onClick = { selectedMovie.value = movie },
        )
    }
}
