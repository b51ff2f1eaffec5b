/*
 * Searches an Emby server for movies, series and videos matching the user's text and asks for at
 * most 100 items. Every error is returned as Result.failure rather than thrown, including a
 * non-2xx status and a body that is not JSON.
 */
package uk.co.belvalin.desktop.data.mediaserver

import org.json.JSONArray
import org.json.JSONObject

@PublishedApi
internal suspend fun searchEmbyMedia(
    session: MediaServerSession,
    query: String,
): Result<List<MediaServerMediaItem>> {
    return try {
        EmbyMediaServerProvider.requireEmbySession(session)
        // Trimming comes before the length check, so "  a " becomes "a" (length 1) and returns an
        // empty list.
        val cleanedQuery = query.trim()
        // Queries shorter than two characters yield no results without contacting the server.
        if (cleanedQuery.length < 2) return Result.success(emptyList())
        val endpoint = EmbyMediaServerProvider.buildApiUrl(
            session.serverUrl,
            listOf("Users", session.userId, "Items"),
            linkedMapOf(
                "Recursive" to "true",
                "SearchTerm" to cleanedQuery,
                "IncludeItemTypes" to "Movie,Series,Video",
                "Fields" to "Overview,Genres,PrimaryImageAspectRatio",
                "EnableUserData" to "true",
                "EnableImages" to "true",
                "ImageTypeLimit" to "1",
                "EnableImageTypes" to "Primary,Backdrop,Thumb",
                "Limit" to "100",
            ),
        )
        val response = EmbyMediaServerProvider.executeAuthenticatedGet(session, endpoint)
        // A non-2xx status is thrown here so the catch below turns it into a failed Result.
        if (response.code !in 200..299) throw Exception(EmbyMediaServerProvider.embyHttpMessage("search media", response.code))
        // A body without an "Items" array gives an empty success rather than an error.
        val items = JSONObject(response.body).optJSONArray("Items") ?: JSONArray()
        Result.success(
            buildList(items.length()) {
                for (index in 0 until items.length()) {
                    // Non-object entries are skipped, and entries that parseMediaItem maps to null
                    // are dropped, so the list can be shorter than items.length().
                    val item = items.optJSONObject(index) ?: continue
                    EmbyMediaServerProvider.parseMediaItem(item)?.let(::add)
                }
            },
        )
    } catch (exception: Exception) {
        Result.failure(exception)
    }
}
