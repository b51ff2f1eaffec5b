/*
 * Plain data holder for a collection, where child count and source library id default to null.
 */
package uk.co.belvalin.desktop.data.mediaserver

data class MediaServerCollection(
    val id: String,
    val name: String,
    val primaryImageTag: String?,
    val backdropImageTag: String?,
    val childCount: Int? = null,
    val sourceLibraryId: String? = null,
)
