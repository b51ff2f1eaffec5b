/*
 * Fetches a session's Plex video playlists and turns each usable metadata entry into a
 * MediaServerPlaylist, with any thrown error wrapped in the Result by runCatching. The session
 * check runs first. It then requests /playlists filtered to video with a container size of 200,
 * walks the collected metadata, and skips null entries and entries with a blank ratingKey.
 */
package uk.co.belvalin.desktop.data.mediaserver

internal fun playlistsBlock(session: MediaServerSession): Result<List<MediaServerPlaylist>> = runCatching {
    PlexMediaServerProvider.requirePlexSession(session)
    val container = PlexMediaServerProvider.executeContainerGet(
        session = session,
        path = "/playlists",
        query = mapOf("playlistType" to "video"),
        containerSize = 200
    )
    val metadata = PlexMediaServerProvider.collectMetadata(container)
    val playlists = mutableListOf<MediaServerPlaylist>()

    for (index in 0 until metadata.length()) {
        val item = metadata.optJSONObject(index) ?: continue
        val playlistType = item.optString("playlistType").trim().lowercase()
        // Entries with no playlistType still pass, and only a non-blank type that, trimmed and
        // lowercased, differs from video is dropped.
        if (playlistType.isNotBlank() && playlistType != "video") continue
        val id = PlexMediaServerProvider.ratingKey(item)
        if (id.isBlank()) continue

        // childCount prefers leafCount, then childCount; null when both are zero or absent.
        playlists += MediaServerPlaylist(
            id = id,
            name = item.optString("title").trim().ifBlank { "Playlist" },
            primaryImageTag = PlexMediaServerProvider.firstNonBlank(
                item.optString("composite"),
                item.optString("thumb")
            ),
            backdropImageTag = PlexMediaServerProvider.nullableString(item, "art"),
            childCount = item.optInt("leafCount", 0).takeIf { it > 0 }
                ?: item.optInt("childCount", 0).takeIf { it > 0 }
        )
    }

    // When ids repeat, the first occurrence is kept, and names then sort case-insensitively.
    playlists
        .distinctBy { it.id }
        .sortedBy { it.name.lowercase() }
}
