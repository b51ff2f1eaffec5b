/*
 * Loads the items of one library as MediaServerMediaItem values. The query is built first, then
 * narrowed by the library's type, and sent as one authenticated GET to Users/{userId}/Items,
 * sorted by SortName in ascending order. Each entry in the reply's "Items" array goes through
 * parseMediaItem, and entries it rejects are dropped. A non-2xx status or any other exception is
 * returned as Result.failure.
 */
package uk.co.belvalin.desktop.data.mediaserver

import org.json.JSONArray
import org.json.JSONObject

private class LoadLibraryItemsCall(
    private val session: MediaServerSession,
    private val library: MediaServerLibrary,
) {
    suspend operator fun invoke(): Result<List<MediaServerMediaItem>> = try {
        EmbyMediaServerProvider.requireEmbySession(session)
        // linkedMapOf gives a mutable map, so the when below can add one type filter before the
        // request is built.
        val query = linkedMapOf(
            "ParentId" to library.id,
            "Recursive" to "true",
            "Fields" to "Overview,Genres,PrimaryImageAspectRatio",
            "EnableUserData" to "true",
            "EnableImages" to "true",
            "ImageTypeLimit" to "1",
            "EnableImageTypes" to "Primary,Backdrop,Thumb",
            "SortBy" to "SortName",
            "SortOrder" to "Ascending",
        )
        // Movie, TV and mixed libraries filter with IncludeItemTypes; home videos, music videos
        // and other libraries filter with MediaTypes=Video instead.
        when (library.type) {
            MediaServerLibraryType.MOVIES -> query["IncludeItemTypes"] = "Movie"
            MediaServerLibraryType.TV_SHOWS -> query["IncludeItemTypes"] = "Series"
            MediaServerLibraryType.MIXED -> query["IncludeItemTypes"] = "Movie,Series,Video"
            MediaServerLibraryType.HOME_VIDEOS,
            MediaServerLibraryType.MUSIC_VIDEOS,
            MediaServerLibraryType.OTHER -> query["MediaTypes"] = "Video"
        }
        val response = EmbyMediaServerProvider.executeAuthenticatedGet(
            session,
            EmbyMediaServerProvider.buildApiUrl(session.serverUrl, listOf("Users", session.userId, "Items"), query),
        )
        if (response.code !in 200..299) {
            throw Exception(EmbyMediaServerProvider.embyHttpMessage("load ${library.name}", response.code))
        }
        val items = JSONObject(response.body).optJSONArray("Items") ?: JSONArray()
        Result.success(
            buildList {
                for (index in 0 until items.length()) {
                    val item = items.optJSONObject(index) ?: continue
                    val mediaItem = EmbyMediaServerProvider.parseMediaItem(item) ?: continue
                    // In a TV library, any parsed item whose kind is not SERIES is skipped even
                    // though only Series were requested, so the list holds shows only.
                    if (library.type == MediaServerLibraryType.TV_SHOWS && mediaItem.kind != MediaServerMediaKind.SERIES) {
                        continue
                    }
                    add(mediaItem)
                }
            },
        )
    } catch (exception: Exception) {
        Result.failure(exception)
    }
}
