package uk.co.belvalin.desktop.ui.screens

import androidx.compose.runtime.MutableState

import uk.co.belvalin.desktop.data.iptv.XtreamMovie

/**
 * Each call sets the captured movie as selected, repeating the same value.
 */
private class SelectMovieAction(
    private val movie: XtreamMovie,
    private val selectedMovie: MutableState<XtreamMovie?>,
) : () -> Unit {
    override fun invoke() {
        selectedMovie.value = movie
    }
}
