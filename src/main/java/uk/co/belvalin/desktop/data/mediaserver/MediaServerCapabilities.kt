/*
 * Flags for which optional library features a media server offers, each off unless set.
 */
package uk.co.belvalin.desktop.data.mediaserver

data class MediaServerCapabilities(
    val collections: Boolean = false,
    val favourites: Boolean = false,
    val recentlyAdded: Boolean = false,
    val nextUp: Boolean = false,
    val playlists: Boolean = false,
)
