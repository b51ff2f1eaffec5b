/*
 * Lists the server's library sections and maps each section that has a non-blank key to a library,
 * classifying it by its section type. Any exception from the request or the mapping becomes a
 * failed Result.
 */
package uk.co.belvalin.desktop.data.mediaserver

import org.json.JSONArray

internal fun PlexMediaServerProvider.fetchLibraries(
    session: MediaServerSession,
): Result<List<MediaServerLibrary>> = runCatching {
    val container = executeContainerGet(session, "/library/sections")
    val directories = container.optJSONArray("Directory") ?: JSONArray()
    buildList<MediaServerLibrary> {
        for (index in 0 until directories.length()) {
            val directory = directories.optJSONObject(index) ?: continue
            // The type is normalised once, so the type mapping and collectionType both see the
            // same value: " Show " becomes "show" and maps to TV_SHOWS.
            val sectionType = directory.optString("type").trim().lowercase()
            // Any other type, including an empty one, maps to OTHER.
            val libraryType = when (sectionType) {
                "movie" -> MediaServerLibraryType.MOVIES
                "show" -> MediaServerLibraryType.TV_SHOWS
                else -> MediaServerLibraryType.OTHER
            }
            val id = directory.optString("key").trim()
            // The key is the library id, so sections without one are skipped.
            if (id.isBlank()) continue
            // A blank type makes collectionType null, and the image candidates are passed in
            // composite, art, thumb order.
            add(
                MediaServerLibrary(
                    id = id,
                    name = directory.optString("title").trim().ifBlank { "Library" },
                    collectionType = sectionType.ifBlank { null },
                    type = libraryType,
                    primaryImageTag = firstNonBlank(
                        directory.optString("composite"),
                        directory.optString("art"),
                        directory.optString("thumb"),
                    ),
                )
            )
        }
    }
}
