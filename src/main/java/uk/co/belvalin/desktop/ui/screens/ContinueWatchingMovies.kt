package uk.co.belvalin.desktop.ui.screens

import uk.co.belvalin.desktop.core.BelvaLinDesktopState

// Reloads the continue-watching category when it is the one currently selected
private suspend fun selectContinueWatchingMovies(
    state: BelvaLinDesktopState,
) {
    // The checked and reselected ids must stay the same string.
    if (state.selectedMovieCategoryId == "__belvalin_continue_watching_movies__") {
        state.selectMovieCategory("__belvalin_continue_watching_movies__")
    }
}
