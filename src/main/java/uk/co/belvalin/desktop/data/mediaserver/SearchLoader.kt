/*
 * Searches the user's library for movies, series, videos and music videos that match a text query,
 * on the IO dispatcher, and returns a Result of parsed items or the exception raised. A blank
 * query returns an empty success without any network call. Otherwise one request fetches up to 100
 * matches sorted by name in ascending order, and the parsed list is deduplicated by id.
 */
package uk.co.belvalin.desktop.data.mediaserver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal class SearchLoader(
    private val query: String,
    private val session: MediaServerSession,
) {
    suspend fun load(): Result<List<MediaServerMediaItem>> = withContext(Dispatchers.IO) {
        runCatching {
            val cleanQuery = query.trim()
            // The labelled return ends the runCatching lambda with an empty list, giving a
            // successful Result, so a query of "   " trims to "" and never reaches the server.
            if (cleanQuery.isBlank()) return@runCatching emptyList()
            val response = JellyfinMediaServerProvider.authenticatedGet(
                session,
                JellyfinMediaServerProvider.uri(
                    session.serverUrl,
                    listOf("Users", session.userId, "Items"),
                    linkedMapOf(
                        "Recursive" to "true",
                        "SearchTerm" to cleanQuery,
                        "IncludeItemTypes" to "Movie,Series,Video,MusicVideo",
                        "Fields" to "Overview,Genres,PrimaryImageAspectRatio,DateCreated",
                        "EnableUserData" to "true",
                        "EnableImages" to "true",
                        "ImageTypeLimit" to "1",
                        "EnableImageTypes" to "Primary,Backdrop,Thumb",
                        "Limit" to "100",
                        "SortBy" to "SortName",
                        "SortOrder" to "Ascending"
                    )
                )
            )
            // Any exception thrown here or during JSON parsing is turned into a failed Result by
            // runCatching.
            JellyfinMediaServerProvider.requireSuccess(response, "search")
            // No take follows, so the server-side Limit of 100 is the only bound on the list size.
            JellyfinMediaServerProvider.parseMediaItems(
                JSONObject(response.body()).optJSONArray("Items") ?: JSONArray()
            )
                .distinctBy { it.id }
        }
    }
}
