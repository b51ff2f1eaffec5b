/*
 * Loads all items under one library for the session's user, sorted by name, and keeps those whose
 * parsed kind fits the library type. The query is built first, narrowed by library type, and then
 * sent. The parsed items are filtered again on the client.
 */
package uk.co.belvalin.desktop.data.mediaserver

import org.json.JSONArray
import org.json.JSONObject

internal fun JellyfinMediaServerProvider.loadLibraryItems(
    library: MediaServerLibrary,
    session: MediaServerSession,
): Result<List<MediaServerMediaItem>> = runCatching {
    // linkedMapOf keeps insertion order, so the type-specific key added below comes after these
    // entries.
    val parameters = linkedMapOf(
        "ParentId" to library.id,
        "Recursive" to "true",
        "Fields" to "Overview,Genres,PrimaryImageAspectRatio,DateCreated",
        "EnableUserData" to "true",
        "EnableImages" to "true",
        "ImageTypeLimit" to "1",
        "EnableImageTypes" to "Primary,Backdrop,Thumb",
        "SortBy" to "SortName",
        "SortOrder" to "Ascending",
    )
    // Movie, TV and mixed libraries are narrowed by item type. Home video, music video and other
    // libraries are narrowed only by the Video media type.
    when (library.type) {
        MediaServerLibraryType.MOVIES -> parameters["IncludeItemTypes"] = "Movie"
        MediaServerLibraryType.TV_SHOWS -> parameters["IncludeItemTypes"] = "Series"
        MediaServerLibraryType.MIXED -> parameters["IncludeItemTypes"] = "Movie,Series,Video"
        MediaServerLibraryType.HOME_VIDEOS,
        MediaServerLibraryType.MUSIC_VIDEOS,
        MediaServerLibraryType.OTHER,
        -> parameters["MediaTypes"] = "Video"
    }
    val response = authenticatedGet(
        session = session,
        url = uri(session.serverUrl, listOf("Users", session.userId, "Items"), parameters),
    ).also { requireSuccess(it, "load ${library.name}") }
    val items = JSONObject(response.body()).optJSONArray("Items") ?: JSONArray()
    // The type narrowing is checked again by kind. Movie and TV libraries keep only movies or
    // series, and every other type drops items of kind OTHER.
    parseMediaItems(items).filter { item ->
        when (library.type) {
            MediaServerLibraryType.MOVIES -> item.kind == MediaServerMediaKind.MOVIE
            MediaServerLibraryType.TV_SHOWS -> item.kind == MediaServerMediaKind.SERIES
            else -> item.kind != MediaServerMediaKind.OTHER
        }
    }
}
