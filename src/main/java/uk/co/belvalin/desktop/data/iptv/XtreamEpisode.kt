/*
 * Holds one episode's id, title, season and episode numbers, plus nullable stream and descriptive
 * details, as immutable values.
 */
package uk.co.belvalin.desktop.data.iptv

data class XtreamEpisode(
    val id: String,
    val title: String,
    val episodeNumber: Int,
    val seasonNumber: Int,
    val containerExtension: String?,
    val imageUrl: String?,
    val plot: String?,
    val duration: String?,
    val rating: String?,
    val releaseDate: String?,
)
