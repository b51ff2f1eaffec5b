/*
 * Requests all items of one library section and passes its Metadata array to parseMediaItems, or
 * an empty array when it is absent; exceptions become a failed Result.
 */
package uk.co.belvalin.desktop.data.mediaserver

import org.json.JSONArray

internal fun PlexMediaServerProvider.fetchLibraryItems(
    session: MediaServerSession,
    library: MediaServerLibrary,
): Result<List<MediaServerMediaItem>> = runCatching {
    val container = executeContainerGet(
        session,
        "/library/sections/${library.id}/all",
        mapOf("includeGuids" to "0"),
    )
    parseMediaItems(container.optJSONArray("Metadata") ?: JSONArray())
}
