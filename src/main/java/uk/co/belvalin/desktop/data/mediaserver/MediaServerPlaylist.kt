/*
 * Holds a playlist's id, name, image tags and optional child count.
 */
package uk.co.belvalin.desktop.data.mediaserver

data class MediaServerPlaylist(
    val id: String,
    val name: String,
    val primaryImageTag: String?,
    val backdropImageTag: String?,
    val childCount: Int? = null,
)
