/*
 * One season of a series, with its order index and optional primary image tag.
 */
package uk.co.belvalin.desktop.data.mediaserver

data class MediaServerSeason(
    val id: String,
    val name: String,
    val indexNumber: Int,
    val primaryImageTag: String?
)
