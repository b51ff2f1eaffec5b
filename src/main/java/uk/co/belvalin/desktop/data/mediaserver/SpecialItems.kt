/*
 * Fetches the user's items with a query the caller builds, adds fixed field and image options, and
 * turns the reply's Items array into media items with repeated ids dropped. Any exception becomes
 * a failed Result.
 */
package uk.co.belvalin.desktop.data.mediaserver

import org.json.JSONArray
import org.json.JSONObject

internal fun specialItems(
    parameters: LinkedHashMap<String, String>,
    session: MediaServerSession,
    operation: String,
): Result<List<MediaServerMediaItem>> =
    runCatching {
        // These writes change the caller's map itself and replace any values it already held for
        // these keys.
        parameters["Fields"] = "Overview,Genres,PrimaryImageAspectRatio,DateCreated"
        parameters["EnableUserData"] = "true"
        parameters["EnableImages"] = "true"
        parameters["ImageTypeLimit"] = "1"
        parameters["EnableImageTypes"] = "Primary,Backdrop,Thumb"
        val response = JellyfinMediaServerProvider.authenticatedGet(
            session,
            JellyfinMediaServerProvider.uri(session.serverUrl, listOf("Users", session.userId, "Items"), parameters),
        )
        JellyfinMediaServerProvider.requireSuccess(response, operation)
        val root = JSONObject(response.body())
        // A reply with no Items array yields an empty list.
        val array = root.optJSONArray("Items") ?: JSONArray()
        // Keep only the first occurrence of each item id
        JellyfinMediaServerProvider.parseMediaItems(array).distinctBy { it.id }
    }
