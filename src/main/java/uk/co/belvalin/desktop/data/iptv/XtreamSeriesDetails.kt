package uk.co.belvalin.desktop.data.iptv

/**
 * Full series metadata with its seasons, each carrying its episodes.
 */
data class XtreamSeriesDetails(
    val seriesId: String,
    val name: String,
    val coverUrl: String?,
    val backdropUrl: String?,
    val plot: String?,
    val genre: String?,
    val rating: String?,
    val releaseDate: String?,
    val director: String?,
    val cast: String?,
    val episodeRuntime: String?,
    val seasons: List<XtreamSeason>,
)
