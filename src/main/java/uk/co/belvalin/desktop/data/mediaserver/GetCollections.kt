/*
 * Loads the signed-in user's Jellyfin collections (BoxSet items) and maps each usable entry to a
 * MediaServerCollection. One authenticated GET is sent on the IO dispatcher, its status is checked
 * with requireSuccess, and then the Items array is parsed. Any exception along the way yields a
 * failed Result.
 */
package uk.co.belvalin.desktop.data.mediaserver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun getCollections(session: MediaServerSession): Result<List<MediaServerCollection>> =
    withContext(Dispatchers.IO) {
        runCatching {
            // The server sorts results by SortName in ascending order, and buildList below keeps
            // that order.
            val response = JellyfinMediaServerProvider.authenticatedGet(
                session,
                JellyfinMediaServerProvider.uri(
                    session.serverUrl,
                    listOf("Users", session.userId, "Items"),
                    linkedMapOf(
                        "Recursive" to "true",
                        "IncludeItemTypes" to "BoxSet",
                        "Fields" to "Overview,PrimaryImageAspectRatio",
                        "EnableUserData" to "true",
                        "EnableImages" to "true",
                        "ImageTypeLimit" to "1",
                        "EnableImageTypes" to "Primary,Backdrop,Thumb",
                        "SortBy" to "SortName",
                        "SortOrder" to "Ascending",
                    ),
                ),
            )
            JellyfinMediaServerProvider.requireSuccess(response, "load collections")

            // A reply with no Items array yields an empty list rather than a failure.
            val items = JSONObject(response.body()).optJSONArray("Items") ?: JSONArray()
            buildList {
                for (index in 0 until items.length()) {
                    // Entries that are not objects, or whose Id or Name clean to null, are skipped
                    // without error, so the list can be shorter than the array.
                    val item = items.optJSONObject(index) ?: continue
                    val id = JellyfinMediaServerProvider.clean(item.optString("Id")) ?: continue
                    val name = JellyfinMediaServerProvider.clean(item.optString("Name")) ?: continue
                    val tags = item.optJSONObject("ImageTags")
                    // Only the first backdrop tag is kept, and an absent or empty array gives a
                    // null backdropImageTag.
                    val backdrops = item.optJSONArray("BackdropImageTags")
                    // A missing or zero ChildCount becomes a null childCount rather than 0.
                    add(
                        MediaServerCollection(
                            id = id,
                            name = name,
                            primaryImageTag = JellyfinMediaServerProvider.clean(tags?.optString("Primary")),
                            backdropImageTag = backdrops?.takeIf { it.length() > 0 }
                                ?.let { JellyfinMediaServerProvider.clean(it.optString(0)) },
                            childCount = item.optInt("ChildCount", 0).takeIf { it > 0 },
                        ),
                    )
                }
            }
        }
    }
