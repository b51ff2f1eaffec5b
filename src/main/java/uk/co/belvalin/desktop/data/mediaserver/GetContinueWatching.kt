package uk.co.belvalin.desktop.data.mediaserver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun getContinueWatching(
    session: MediaServerSession,
    limit: Int,
): Result<List<MediaServerResumeItem>> = withContext(Dispatchers.IO) {
    runCatching {
        // A limit below 1 is sent as 1, so both 0 and -5 request a single item. Items come back
        // most recently played first.
        val response = JellyfinMediaServerProvider.authenticatedGet(
            session,
            JellyfinMediaServerProvider.uri(
                session.serverUrl,
                listOf("Users", session.userId, "Items"),
                linkedMapOf(
                    "Recursive" to "true",
                    "Filters" to "IsResumable",
                    "MediaTypes" to "Video",
                    "SortBy" to "DatePlayed",
                    "SortOrder" to "Descending",
                    "Limit" to limit.coerceAtLeast(1).toString(),
                    "Fields" to "Overview",
                    "EnableUserData" to "true",
                    "EnableImages" to "true",
                    "ImageTypeLimit" to "1",
                    "EnableImageTypes" to "Primary,Thumb,Backdrop",
                ),
            ),
        )
        JellyfinMediaServerProvider.requireSuccess(response, "load Continue Watching")

        // A response without an Items array gives an empty list, not an error.
        val items = JSONObject(response.body()).optJSONArray("Items") ?: JSONArray()
        buildList {
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: continue
                val id = JellyfinMediaServerProvider.clean(item.optString("Id")) ?: continue
                val name = JellyfinMediaServerProvider.clean(item.optString("Name")) ?: continue
                val userData = item.optJSONObject("UserData")
                // Items with no UserData or a zero position are dropped even though the server
                // filters for resumable items. The list can therefore hold fewer than limit
                // entries.
                val position = userData?.optLong("PlaybackPositionTicks", 0L) ?: 0L
                if (position <= 0L) continue

                val tags = item.optJSONObject("ImageTags")
                val primary = JellyfinMediaServerProvider.clean(tags?.optString("Primary"))
                val thumb = JellyfinMediaServerProvider.clean(tags?.optString("Thumb"))
                val backdrops = item.optJSONArray("BackdropImageTags")
                // Primary is preferred over Thumb. When neither tag exists, imageType stays
                // "Primary" and imageTag is null.
                val imageType = when {
                    primary != null -> "Primary"
                    thumb != null -> "Thumb"
                    else -> "Primary"
                }
                val imageTag = primary ?: thumb
                // Only the first backdrop tag is kept. An empty or missing array gives null.
                val backdropTag = backdrops?.takeIf { it.length() > 0 }
                    ?.let { JellyfinMediaServerProvider.clean(it.optString(0)) }
                // A missing Type defaults to "Video".
                add(
                    MediaServerResumeItem(
                        id = id,
                        name = name,
                        seriesName = JellyfinMediaServerProvider.clean(item.optString("SeriesName")),
                        type = JellyfinMediaServerProvider.clean(item.optString("Type")) ?: "Video",
                        seriesId = JellyfinMediaServerProvider.clean(item.optString("SeriesId")),
                        parentIndexNumber = JellyfinMediaServerProvider.readNonNegativeInt(item, "ParentIndexNumber"),
                        indexNumber = JellyfinMediaServerProvider.readNonNegativeInt(item, "IndexNumber"),
                        imageType = imageType,
                        imageTag = imageTag,
                        backdropTag = backdropTag,
                        playbackPositionTicks = position,
                        runTimeTicks = JellyfinMediaServerProvider.readPositiveLong(item, "RunTimeTicks"),
                    ),
                )
            }
        }
    }
}
