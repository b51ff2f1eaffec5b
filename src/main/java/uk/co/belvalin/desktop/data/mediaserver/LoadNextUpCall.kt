/*
 * Asks the Shows/NextUp endpoint for the user's next episodes and returns them as parsed
 * MediaServerMediaItem values. One authenticated GET is sent with the user id passed as a query
 * parameter. The reply's "Items" entries go through parseMediaItem, duplicates by id are removed,
 * and the list is trimmed to the caller's limit. Any error is returned as Result.failure.
 */
package uk.co.belvalin.desktop.data.mediaserver

import org.json.JSONArray
import org.json.JSONObject

private class LoadNextUpCall(
    private val session: MediaServerSession,
    private val limit: Int,
) {
    suspend operator fun invoke(): Result<List<MediaServerMediaItem>> = try {
        EmbyMediaServerProvider.requireEmbySession(session)
        val response = EmbyMediaServerProvider.executeAuthenticatedGet(
            session,
            EmbyMediaServerProvider.buildApiUrl(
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
                    "DisableFirstEpisode" to "false",
                ),
            ),
        )
        if (response.code !in 200..299) {
            throw Exception(EmbyMediaServerProvider.embyHttpMessage("load Next Up", response.code))
        }
        val items = JSONObject(response.body).optJSONArray("Items") ?: JSONArray()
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
