package uk.co.belvalin.desktop.data.mediaserver

import org.json.JSONArray
import org.json.JSONObject

internal fun JellyfinMediaServerProvider.loadLibraries(
    session: MediaServerSession,
): Result<List<MediaServerLibrary>> = runCatching {
    val response = authenticatedGet(
        session = session,
        uri = uri(
            session.serverUrl,
            listOf("Library", "MediaFolders"),
            linkedMapOf(
                "Fields" to "PrimaryImageAspectRatio",
                "EnableImages" to "true",
                "ImageTypeLimit" to "1",
                "EnableImageTypes" to "Primary",
            ),
        ),
    ).also { it.requireSuccess("load media libraries") }
    // A missing Items array gives no libraries rather than an error.
    val items = JSONObject(response.body()).optJSONArray("Items") ?: JSONArray()
    // Libraries keep the server's order; nothing is sorted here.
    buildList {
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            // Entries without an Id or a Name are dropped, since the name feeds both the
            // collection check and the type mapping.
            val id = item.optString("Id").clean() ?: continue
            val name = item.optString("Name").clean() ?: continue
            val collectionType = item.optString("CollectionType").clean()
            // Collection virtual libraries are left out of the list.
            if (isCollectionVirtualLibrary(collectionType, name)) continue
            val images = item.optJSONObject("ImageTags")
            add(
                MediaServerLibrary(
                    id = id,
                    name = name,
                    collectionType = collectionType,
                    type = mapLibraryType(collectionType, name),
                    imageTag = images?.optString("Primary").clean(),
                ),
            )
        }
    }
}
