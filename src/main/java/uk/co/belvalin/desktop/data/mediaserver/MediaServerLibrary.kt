/*
 * Describes a library, keeping its raw collection type string beside a typed category.
 */
package uk.co.belvalin.desktop.data.mediaserver

data class MediaServerLibrary(
    val id: String,
    val name: String,
    val collectionType: String?,
    val type: MediaServerLibraryType,
    val primaryImageTag: String?,
)
