/*
 * Holds one numbered season of a show, carrying its episode list.
 */
package uk.co.belvalin.desktop.data.iptv

data class XtreamSeason(
    val number: Int,
    val name: String,
    val coverUrl: String?,
    val overview: String?,
    val airDate: String?,
    val episodes: List<XtreamEpisode>,
)
