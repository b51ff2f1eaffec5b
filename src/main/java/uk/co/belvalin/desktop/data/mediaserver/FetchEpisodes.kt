/*
 * Requests the children of one season and keeps each entry typed episode that has a non-blank key,
 * building an episode from its fields and ordering the list by episode number. Any exception from
 * the request or the mapping becomes a failed Result through runCatching.
 */
package uk.co.belvalin.desktop.data.mediaserver

import org.json.JSONArray

internal fun PlexMediaServerProvider.fetchEpisodes(
    session: MediaServerSession,
    seasonId: String,
): Result<List<MediaServerEpisode>> = runCatching {
    val container = executeContainerGet(session, "/library/metadata/$seasonId/children")
    // A response with no Metadata array gives an empty list, not an error.
    val metadata = container.optJSONArray("Metadata") ?: JSONArray()
    // Entries with no index fall back to 0 and sort first; sortedBy is stable, so ties keep the
    // order of the response.
    buildList<MediaServerEpisode> {
        for (index in 0 until metadata.length()) {
            val obj = metadata.optJSONObject(index) ?: continue
            // The type check ignores case, so "Episode" also passes; entries of any other type are
            // skipped.
            if (!obj.optString("type").equals("episode", ignoreCase = true)) continue
            val ratingKey = ratingKey(obj)
            // The key becomes the episode id, so entries with a blank key are dropped.
            if (ratingKey.isBlank()) continue
            add(
                MediaServerEpisode(
                    id = ratingKey,
                    name = obj.optString("title").trim().ifBlank { "Episode" },
                    indexNumber = obj.optInt("index", 0),
                    seasonNumber = obj.optInt("parentIndex", 0),
                    overview = nullableString(obj, "summary"),
                    runTimeTicks = durationTicks(obj),
                    primaryImageTag = nullableString(obj, "thumb"),
                    played = obj.optInt("viewCount", 0) > 0,
                    // viewOffset is in milliseconds; scaled to ticks.
                    playbackPositionTicks = obj.optLong("viewOffset", 0L).coerceAtLeast(0L) * 10_000L,
                )
            )
        }
    }
        .sortedBy { it.indexNumber }
}
