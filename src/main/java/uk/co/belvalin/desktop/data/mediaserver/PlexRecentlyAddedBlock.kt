/*
 * Merges recently added items from every movie and TV library into one newest-first list inside a
 * Result. Each library is queried on its own. If its recentlyAdded request throws, the full
 * section listing sorted by addedAt descending is used instead, and a failure there fails the
 * whole call.
 */
package uk.co.belvalin.desktop.data.mediaserver

import org.json.JSONArray

internal suspend fun recentlyAddedBlock(session: MediaServerSession, limit: Int): Result<List<MediaServerMediaItem>> = runCatching {
    PlexMediaServerProvider.requirePlexSession(session)
    val libraries = PlexMediaServerProvider.getLibraries(session).getOrThrow().filter {
        it.type == MediaServerLibraryType.MOVIES ||
            it.type == MediaServerLibraryType.TV_SHOWS
    }
    // Example: limit 50 across 2 libraries gives 50/2+8 = 33, while limit 500 with one library
    // gives 160+8 = 168, clamped to 80.
    val perLibraryLimit = ((limit.coerceIn(1, 160) / libraries.size.coerceAtLeast(1)) + 8).coerceIn(12, 80)
    val all = mutableListOf<MediaServerMediaItem>()

    for (library in libraries) {
        val container = runCatching {
            PlexMediaServerProvider.executeContainerGet(
                session = session,
                path = "/library/sections/${library.id}/recentlyAdded",
                containerSize = perLibraryLimit
            )
        }.getOrElse {
            // Fall back to the full section listing, newest first
            PlexMediaServerProvider.executeContainerGet(
                session = session,
                path = "/library/sections/${library.id}/all",
                query = mapOf("sort" to "addedAt:desc"),
                containerSize = perLibraryLimit
            )
        }

        all += PlexMediaServerProvider.parseMediaItems(container.optJSONArray("Metadata") ?: JSONArray())
    }

    // Items without a dateAdded count as 0 and so sort last.
    all
        .distinctBy { it.id }
        .sortedByDescending { it.dateAddedEpochSeconds ?: 0L }
        .take(limit.coerceIn(1, 160))
}
