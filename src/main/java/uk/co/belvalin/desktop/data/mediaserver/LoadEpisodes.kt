/*
 * Fetches the episodes of one season of a series and turns them into episode models with play
 * state and one image tag. Entries in the JSON Items array are read in order, incomplete ones are
 * dropped, missing numbers are filled in, and the list is sorted. Any exception raised in the
 * block comes back as a failed Result.
 */
package uk.co.belvalin.desktop.data.mediaserver

import org.json.JSONArray
import org.json.JSONObject

internal fun JellyfinMediaServerProvider.loadEpisodes(
    session: MediaServerSession,
    seriesId: String,
    seasonId: String,
): Result<List<MediaServerEpisode>> = runCatching {
    val response = authenticatedGet(
        session = session,
        url = uri(
            session.serverUrl,
            listOf("Shows", seriesId, "Episodes"),
            linkedMapOf(
                "UserId" to session.userId,
                "SeasonId" to seasonId,
                "Fields" to "Overview",
                "EnableUserData" to "true",
                "EnableImages" to "true",
                "ImageTypeLimit" to "1",
                "EnableImageTypes" to "Primary,Thumb",
            ),
        ),
    ).also { requireSuccess(it, "load episodes") }
    // A body without an Items array gives an empty list. A body that is not a JSON object makes
    // the constructor throw, which runCatching turns into a failure.
    val items = JSONObject(response.body()).optJSONArray("Items") ?: JSONArray()
    // The list is sorted by season and then by episode number once it is built. The sort is
    // stable, so entries with equal numbers keep the server's order.
    buildList {
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            val itemId = clean(item.optString("Id")) ?: continue
            // The fallback counts positions in the raw array, including skipped entries. For
            // example, the entry at index 2 with no usable IndexNumber becomes episode 3 and, if
            // it has no name, "Episode 3".
            val episodeNumber = readNonNegativeInt(item, "IndexNumber") ?: index + 1
            // Episodes with no season number get season 0, so they sort before or alongside season
            // 0.
            val seasonNumber = readNonNegativeInt(item, "ParentIndexNumber") ?: 0
            val userData = item.optJSONObject("UserData")
            val images = item.optJSONObject("ImageTags")
            // Missing UserData means unplayed at position 0. For the image, the Primary tag is
            // passed ahead of the Thumb tag.
            add(
                MediaServerEpisode(
                    id = itemId,
                    name = clean(item.optString("Name")) ?: "Episode $episodeNumber",
                    indexNumber = episodeNumber,
                    seasonNumber = seasonNumber,
                    overview = nullable(item, "Overview"),
                    runTimeTicks = readPositiveLong(item, "RunTimeTicks"),
                    primaryImageTag = firstNonBlank(
                        clean(images?.optString("Primary")),
                        clean(images?.optString("Thumb")),
                    ),
                    played = userData?.optBoolean("Played", false) ?: false,
                    playbackPositionTicks = userData?.optLong("PlaybackPositionTicks", 0L) ?: 0L,
                ),
            )
        }
    }.sortedWith(compareBy(MediaServerEpisode::seasonNumber).thenBy(MediaServerEpisode::indexNumber))
}
