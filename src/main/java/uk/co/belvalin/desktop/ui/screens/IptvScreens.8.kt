package uk.co.belvalin.desktop.ui.screens

import androidx.compose.runtime.Composable
import uk.co.belvalin.desktop.data.iptv.BelvaLinIptvStateStore
import uk.co.belvalin.desktop.data.iptv.XtreamMovie
import uk.co.belvalin.desktop.data.iptv.XtreamSeries

@Composable
private fun IptvMovieCard(
    movie: XtreamMovie,
    progress: BelvaLinIptvStateStore.PlaybackProgress?,
    favourite: Boolean,
    watched: Boolean,
    onClick: () -> Unit,
) {
    // Null progress means not in progress with an empty bar. A missing year or rating is dropped
    // from the metadata, so an empty line shows when both are missing.
    IptvPosterCard(
        title = movie.name,
        artworkUrl = movie.posterUrl,
        metadata = listOfNotNull(movie.year, movie.rating?.let { "★ $it" }).joinToString("  •  "),
        favourite = favourite,
        watched = watched,
        inProgress = progress?.resumable == true,
        progressFraction = progress?.fraction ?: 0f,
        onClick = onClick,
    )
}

@Composable
private fun IptvSeriesCard(
    series: XtreamSeries,
    favourite: Boolean,
    watched: Boolean,
    inProgress: Boolean,
    onClick: () -> Unit,
) {
    // The progress fill is always 0 here; only the inProgress flag reaches the card.
    IptvPosterCard(
        title = series.name,
        artworkUrl = series.coverUrl,
        metadata = listOfNotNull(series.releaseDate, series.rating?.let { "★ $it" }).joinToString("  •  "),
        favourite = favourite,
        watched = watched,
        inProgress = inProgress,
        progressFraction = 0f,
        onClick = onClick,
    )
}
