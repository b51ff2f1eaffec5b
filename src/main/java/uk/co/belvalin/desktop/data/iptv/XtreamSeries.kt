package uk.co.belvalin.desktop.data.iptv

/** Show metadata without episodes. */
data class XtreamSeries(
    val id: String,
    val name: String,
    val coverUrl: String?,
    val categoryId: String,
    val plot: String?,
    val genre: String?,
    val rating: String?,
    val releaseDate: String?,
    val backdropUrl: String?,
)
