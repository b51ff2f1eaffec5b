/*
 * Requests the server's media folders and turns each into a library model with a mapped type and
 * an optional Primary image tag, keeping the server's order. Exceptions raised in the block, such
 * as from parsing the body, come back as a failed Result.
 */
package uk.co.belvalin.desktop.data.mediaserver

import org.json.JSONArray
import org.json.JSONObject

internal fun JellyfinMediaServerProvider.loadLibraries(
    session: MediaServerSession,
): Result<List<MediaServerLibrary>> = runCatching {
    val response = authenticatedGet(
        session = session,
        url = uri(
            session.serverUrl,
            listOf("Library", "MediaFolders"),
            linkedMapOf(
                "Fields" to "PrimaryImageAspectRatio",
                "EnableImages" to "true",
                "ImageTypeLimit" to "1",
                "EnableImageTypes" to "Primary",
            ),
        ),
    ).also { requireSuccess(it, "load media libraries") }
    val items = JSONObject(response.body()).optJSONArray("Items") ?: JSONArray()
    buildList {
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            // Entries without a usable Id or Name are skipped, since the model needs both.
            val id = clean(item.optString("Id")) ?: continue
            val name = clean(item.optString("Name")) ?: continue
            // The collection type may be null. It is stored as is, and it is also passed with the
            // name to the filter and the type mapping below.
            val collectionType = clean(item.optString("CollectionType"))
            // Collection virtual libraries are left out of the list.
            if (isCollectionVirtualLibrary(collectionType, name)) continue
            val images = item.optJSONObject("ImageTags")
            add(
                MediaServerLibrary(
                    id = id,
                    name = name,
                    collectionType = collectionType,
                    type = mapLibraryType(collectionType, name),
                    primaryImageTag = clean(images?.optString("Primary")),
                ),
            )
        }
    }
}
