/*
 * Fetches the signed-in user's library views from an Emby-style server and returns them as
 * MediaServerLibrary values inside a Result. invoke checks the session, sends one authenticated
 * GET to Users/{userId}/Views that asks for primary image data, and reads the "Items" array of the
 * JSON reply. Entries without an id or a name, and those isCollectionVirtualLibrary flags, are
 * dropped. Any exception thrown on the way, including the one raised for a non-2xx status, is
 * caught and returned as Result.failure.
 */
package uk.co.belvalin.desktop.data.mediaserver

import org.json.JSONArray
import org.json.JSONObject

private class LoadLibrariesCall(private val session: MediaServerSession) {
    suspend operator fun invoke(): Result<List<MediaServerLibrary>> = try {
        EmbyMediaServerProvider.requireEmbySession(session)
        val response = EmbyMediaServerProvider.executeAuthenticatedGet(
            session,
            EmbyMediaServerProvider.buildApiUrl(
                session.serverUrl,
                listOf("Users", session.userId, "Views"),
                linkedMapOf(
                    "Fields" to "PrimaryImageAspectRatio",
                    "EnableImages" to "true",
                    "ImageTypeLimit" to "1",
                    "EnableImageTypes" to "Primary",
                ),
            ),
        )
        // Any status outside 200..299 is thrown as an exception, so the shared catch below reports
        // it the same way as a network or parse error.
        if (response.code !in 200..299) {
            throw Exception(EmbyMediaServerProvider.embyHttpMessage("load media libraries", response.code))
        }
        // A reply with no "Items" array gives an empty library list, not an error; a body that is
        // not a JSON object still throws and becomes a failure.
        val items = JSONObject(response.body).optJSONArray("Items") ?: JSONArray()
        Result.success(
            buildList {
                for (index in 0 until items.length()) {
                    val item = items.optJSONObject(index) ?: continue
                    // If cleanString returns null for Id or Name, the entry is skipped, so every
                    // listed library has both.
                    val id = EmbyMediaServerProvider.cleanString(item.optString("Id")) ?: continue
                    val name = EmbyMediaServerProvider.cleanString(item.optString("Name")) ?: continue
                    val collectionType = EmbyMediaServerProvider.cleanString(item.optString("CollectionType"))
                    if (EmbyMediaServerProvider.isCollectionVirtualLibrary(collectionType, name)) continue
                    val imageTags = item.optJSONObject("ImageTags")
                    // The Primary tag is preferred; the Thumb tag is used only when firstNonBlank
                    // gets no Primary value.
                    val imageTag = EmbyMediaServerProvider.firstNonBlank(
                        EmbyMediaServerProvider.cleanString(imageTags?.optString("Primary")),
                        EmbyMediaServerProvider.cleanString(imageTags?.optString("Thumb")),
                    )
                    add(
                        MediaServerLibrary(
                            id,
                            name,
                            collectionType,
                            EmbyMediaServerProvider.mapLibraryType(collectionType, name),
                            imageTag,
                        ),
                    )
                }
            },
        )
    } catch (exception: Exception) {
        Result.failure(exception)
    }
}
