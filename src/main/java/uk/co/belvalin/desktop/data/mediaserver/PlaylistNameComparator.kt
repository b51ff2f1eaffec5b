/*
 * Orders playlists by name without regard to case, so "abc" and "ABC" compare equal.
 */
package uk.co.belvalin.desktop.data.mediaserver

internal class PlaylistNameComparator : Comparator<MediaServerPlaylist> {
    override fun compare(a: MediaServerPlaylist, b: MediaServerPlaylist): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
