/*
 * Checks the session, requests the playlist's items with a container size of 500, and parses the
 * collected metadata into media items.
 */
package uk.co.belvalin.desktop.data.mediaserver

internal fun PlexMediaServerProvider.fetchPlaylistItems(
    session: MediaServerSession,
    playlist: MediaServerPlaylist,
): Result<List<MediaServerMediaItem>> = runCatching {
    requirePlexSession(session)
    val container = executeContainerGet(
        session,
        "/playlists/${playlist.id}/items",
        containerSize = 500,
    )
    val metadata = collectMetadata(container)
    // When several entries share an id, only the first is kept.
    parseMediaItems(metadata).distinctBy { it.id }
}
