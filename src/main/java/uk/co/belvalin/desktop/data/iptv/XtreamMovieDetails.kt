package uk.co.belvalin.desktop.data.iptv

/**
 * Full movie metadata (plot, backdrop, cast, etc.).
 */
data class XtreamMovieDetails(
    val id: String,
    val name: String,
    val plot: String?,
    val posterUrl: String?,
    val backdropUrl: String?,
    val genre: String?,
    val releaseDate: String?,
    val rating: String?,
    val duration: String?,
    val director: String?,
    val cast: String?,
    val containerExtension: String?,
)
