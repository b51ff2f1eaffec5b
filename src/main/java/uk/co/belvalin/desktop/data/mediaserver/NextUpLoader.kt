/*
 * Fetches the user's next-up episodes from the Shows/NextUp endpoint on the IO dispatcher and
 * returns them as a Result, so callers get either the parsed items or the exception that stopped
 * the work. The request, status check, JSON parsing, deduplication and trimming run in order
 * inside one runCatching block.
 */
package uk.co.belvalin.desktop.data.mediaserver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Loads Jellyfin "Next Up" items from the `/Shows/NextUp` endpoint.
 */
internal class NextUpLoader(
    private val session: MediaServerSession,
    private val limit: Int
) {
    /**
     * The limit is clamped to 1..200 only in the query string, while take below uses the raw
     * value, so limit 500 asks the server for 200 and keeps all that arrive.
     */
    suspend fun load(): Result<List<MediaServerMediaItem>> = withContext(Dispatchers.IO) {
        runCatching {
            val response = JellyfinMediaServerProvider.authenticatedGet(
                session,
                JellyfinMediaServerProvider.uri(
                    session.serverUrl,
                    listOf("Shows", "NextUp"),
                    linkedMapOf(
                        "UserId" to session.userId,
                        "Limit" to limit.coerceIn(1, 200).toString(),
                        "Fields" to "Overview,Genres,PrimaryImageAspectRatio,DateCreated",
                        "EnableUserData" to "true",
                        "EnableImages" to "true",
                        "ImageTypeLimit" to "1",
                        "EnableImageTypes" to "Primary,Backdrop,Thumb",
                        "EnableTotalRecordCount" to "false",
                        "DisableFirstEpisode" to "false"
                    )
                )
            )
            JellyfinMediaServerProvider.requireSuccess(response, "load Next Up")
            // optJSONArray gives null when "Items" is missing or not an array, which becomes an
            // empty list instead of a failure.
            val items = JSONObject(response.body()).optJSONArray("Items") ?: JSONArray()
            // distinctBy keeps the first item seen for each id, in response order, before the list
            // is cut to limit.
            JellyfinMediaServerProvider.parseMediaItems(items)
                .distinctBy { it.id }
                .take(limit)
        }
    }
}
