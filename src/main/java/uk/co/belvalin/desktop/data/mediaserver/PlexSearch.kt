/*
 * Runs a Plex hub search on the IO dispatcher and returns up to 60 media items with duplicate ids
 * removed, or a failed Result if anything throws.
 */
package uk.co.belvalin.desktop.data.mediaserver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PlexMediaServerProvider.search(
    query: String,
    session: MediaServerSession,
): Result<List<MediaServerMediaItem>> = withContext(Dispatchers.IO) {
    runCatching {
        val trimmed = query.trim()
        // A query under two characters after trimming, such as " a ", succeeds with an empty list
        // and sends no request.
        if (trimmed.length < 2) return@runCatching emptyList()

        val container = executeContainerGet(
            session = session,
            path = "/hubs/search",
            query = mapOf(
                "query" to trimmed,
                "limit" to "60",
            ),
        )
        val metadata = collectMetadata(container)
        parseMediaItems(metadata)
            .distinctBy { it.id }
            .take(60)
    }
}
