/*
 * Fetches the user's most recently added movies and series from Users/{userId}/Items/Latest with
 * one authenticated GET. The reply may be a bare JSON array or an object with "Items"; both are
 * handled. Each entry goes through parseMediaItem, duplicates by id are dropped, and the result is
 * trimmed to the caller's limit. Non-2xx statuses and any other exception come back as
 * Result.failure.
 */
package uk.co.belvalin.desktop.data.mediaserver

import org.json.JSONArray
import org.json.JSONObject

private class LoadRecentlyAddedCall(
    private val session: MediaServerSession,
    private val limit: Int,
) {
    suspend operator fun invoke(): Result<List<MediaServerMediaItem>> = try {
        EmbyMediaServerProvider.requireEmbySession(session)
        val response = EmbyMediaServerProvider.executeAuthenticatedGet(
            session,
            EmbyMediaServerProvider.buildApiUrl(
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
                    "GroupItems" to "true",
                ),
            ),
        )
        if (response.code !in 200..299) {
            throw Exception(EmbyMediaServerProvider.embyHttpMessage("load recently added", response.code))
        }
        // The server may answer with a bare array or with an object holding "Items".
        val body = response.body.trim()
        // The body was trimmed first, so leading whitespace before "[" still counts as an array
        // reply.
        val items = if (body.startsWith("[")) {
            JSONArray(body)
        } else {
            JSONObject(body).optJSONArray("Items") ?: JSONArray()
        }
        Result.success(
            buildList {
                for (index in 0 until items.length()) {
                    val item = items.optJSONObject(index) ?: continue
                    val mediaItem = EmbyMediaServerProvider.parseMediaItem(item) ?: continue
                    add(mediaItem)
                }
            }.distinctBy { it.id }.take(limit),
        )
    } catch (exception: Exception) {
        Result.failure(exception)
    }
}
