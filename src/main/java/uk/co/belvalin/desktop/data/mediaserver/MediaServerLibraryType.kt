/*
 * Lists the categories that a MediaServerLibrary's type field can take.
 */
package uk.co.belvalin.desktop.data.mediaserver

enum class MediaServerLibraryType {
    MOVIES,
    TV_SHOWS,
    HOME_VIDEOS,
    MUSIC_VIDEOS,
    MIXED,
    OTHER,
}
