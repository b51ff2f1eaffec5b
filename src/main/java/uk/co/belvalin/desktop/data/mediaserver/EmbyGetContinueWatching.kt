/*
 * Loads the items the user can resume on Emby as MediaServerResumeItem values. The flow is the
 * same as the other Emby calls: check the session, build the URL, make an authenticated GET,
 * reject non-2xx codes, then parse Items. Each entry is parsed by parseResumeItem.
 */
package uk.co.belvalin.desktop.data.mediaserver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun EmbyMediaServerProvider.getContinueWatching(
    session: MediaServerSession,
    limit: Int,
): Result<List<MediaServerResumeItem>> = withContext(Dispatchers.IO) {
    try {
        requireEmbySession(session)

        // The limit is raised to at least 1, so a limit of 0 or -5 sends Limit=1.
        val url = buildApiUrl(
            session.serverUrl,
            listOf(
                "Users",
                session.userId,
                "Items",
                "Resume",
            ),
            linkedMapOf(
                "Limit" to limit.coerceAtLeast(1).toString(),
                "Recursive" to "true",
                "MediaTypes" to "Video",
                "Fields" to "Overview,PrimaryImageAspectRatio",
                "EnableUserData" to "true",
                "EnableImages" to "true",
                "ImageTypeLimit" to "1",
                "EnableImageTypes" to "Primary,Backdrop,Thumb",
            ),
        )

        val response = executeAuthenticatedGet(session, url)

        if (response.code !in 200..299) {
            throw Exception(
                embyHttpMessage(
                    operation = "load Continue Watching",
                    responseCode = response.code,
                ),
            )
        }

        // A missing Items array yields an empty, successful result.
        val items = JSONObject(response.body).optJSONArray("Items") ?: JSONArray()

        val resumeItems = mutableListOf<MediaServerResumeItem>()

        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            // An entry for which parseResumeItem returns null is dropped, and the rest keep the
            // server's order.
            val resumeItem = parseResumeItem(item) ?: continue
            resumeItems.add(resumeItem)
        }

        Result.success(resumeItems)
    } catch (exception: Exception) {
        // Errors from validation, the request or parsing all end up here as a failure.
        Result.failure(exception)
    }
}
