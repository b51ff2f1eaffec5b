/*
 * Fetches the user's BoxSet items from Emby and maps them to MediaServerCollection values, sorted
 * by name by the server. The session is checked before any request. The URL is built from path
 * segments and query pairs, sent with executeAuthenticatedGet, and only a 2xx reply is parsed. Any
 * thrown error, including a JSON parse failure, is returned as Result.failure.
 */
package uk.co.belvalin.desktop.data.mediaserver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun EmbyMediaServerProvider.getCollections(
    session: MediaServerSession,
): Result<List<MediaServerCollection>> = withContext(Dispatchers.IO) {
    try {
        // This runs before any network call; if it throws, the catch turns it into a failure.
        requireEmbySession(session)

        // linkedMapOf keeps the query parameters in the order written here.
        val url = buildApiUrl(
            session.serverUrl,
            listOf(
                "Users",
                session.userId,
                "Items",
            ),
            linkedMapOf(
                "Recursive" to "true",
                "IncludeItemTypes" to "BoxSet",
                "Fields" to "PrimaryImageAspectRatio",
                "EnableUserData" to "true",
                "EnableImages" to "true",
                "ImageTypeLimit" to "1",
                "EnableImageTypes" to "Primary,Backdrop,Thumb",
                "SortBy" to "SortName",
                "SortOrder" to "Ascending",
            ),
        )

        val response = executeAuthenticatedGet(session, url)

        // Any code outside 200 to 299 becomes an exception carrying the text from embyHttpMessage.
        if (response.code !in 200..299) {
            throw Exception(
                embyHttpMessage(
                    operation = "load collections",
                    responseCode = response.code,
                ),
            )
        }

        // A reply without an Items array is treated as empty, giving a successful empty list.
        val items = JSONObject(response.body).optJSONArray("Items") ?: JSONArray()

        val collections = mutableListOf<MediaServerCollection>()

        // Entries without an id or a name are skipped.
        for (index in 0 until items.length()) {
            // Entries that are not JSON objects are skipped as well.
            val item = items.optJSONObject(index) ?: continue
            val id = cleanString(item.optString("Id")) ?: continue
            val name = cleanString(item.optString("Name")) ?: continue
            val imageTags = item.optJSONObject("ImageTags")
            val backdropTags = item.optJSONArray("BackdropImageTags")

            // Only the first backdrop tag is kept, and an empty array gives null. A missing or
            // zero ChildCount becomes null, so 0 maps to null while 12 stays 12.
            collections.add(
                MediaServerCollection(
                    id = id,
                    name = name,
                    primaryImageTag = cleanString(imageTags?.optString("Primary")),
                    backdropImageTag = if (backdropTags != null && backdropTags.length() > 0) {
                        cleanString(backdropTags.optString(0))
                    } else {
                        null
                    },
                    childCount = item.optInt("ChildCount", 0).takeIf { it > 0 },
                ),
            )
        }

        // The list keeps the server's order, minus the entries that were skipped.
        Result.success(collections)
    } catch (exception: Exception) {
        Result.failure(exception)
    }
}
