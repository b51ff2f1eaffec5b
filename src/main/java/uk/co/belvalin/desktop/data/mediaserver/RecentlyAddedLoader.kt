/*
 * Fetches the newest movies and series for the user from Users/{userId}/Items/Latest on the IO
 * dispatcher and wraps the parsed items, or any exception thrown along the way, in a Result.
 * Either of two JSON body shapes is accepted, then items are parsed, deduplicated by id and cut to
 * the limit.
 */
package uk.co.belvalin.desktop.data.mediaserver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Loads the most recently added movies/series from `Users/{userId}/Items/Latest`.
 */
internal class RecentlyAddedLoader(
    private val session: MediaServerSession,
    private val limit: Int
) {
    suspend fun load(): Result<List<MediaServerMediaItem>> = withContext(Dispatchers.IO) {
        runCatching {
            // The server limit is clamped to 1..200 while take(limit) below uses the unclamped
            // value, so limit 0 sends Limit=1 but still returns an empty list.
            val response = JellyfinMediaServerProvider.authenticatedGet(
                session,
                JellyfinMediaServerProvider.uri(
                    session.serverUrl,
                    listOf("Users", session.userId, "Items", "Latest"),
                    linkedMapOf(
                        "Limit" to limit.coerceIn(1, 200).toString(),
                        "IncludeItemTypes" to "Movie,Series",
                        "Fields" to "Overview,Genres,PrimaryImageAspectRatio,DateCreated",
                        "EnableUserData" to "true",
                        "EnableImages" to "true",
                        "ImageTypeLimit" to "1",
                        "EnableImageTypes" to "Primary,Backdrop,Thumb",
                        "GroupItems" to "true"
                    )
                )
            )
            JellyfinMediaServerProvider.requireSuccess(response, "load recently added")
            // The response is either a bare JSON array or an object holding an "Items" array.
            val itemsArray = response.body().trim().let { body ->
                if (body.startsWith("[")) {
                    JSONArray(body)
                } else {
                    // A missing or non-array "Items" field gives an empty array, so the result is
                    // an empty success.
                    JSONObject(body).optJSONArray("Items") ?: JSONArray()
                }
            }
            // distinctBy keeps the first item per id in response order.
            JellyfinMediaServerProvider.parseMediaItems(itemsArray)
                .distinctBy { it.id }
                .take(limit)
        }
    }
}
