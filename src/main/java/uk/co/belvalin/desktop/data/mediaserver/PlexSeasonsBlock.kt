/*
 * Lists a Plex series' seasons by requesting its children and keeping only entries of type season
 * that have a non-blank ratingKey, then sorts them by index, all inside a Result.
 */
package uk.co.belvalin.desktop.data.mediaserver

import org.json.JSONArray

internal fun seasonsBlock(session: MediaServerSession, seriesId: String): Result<List<MediaServerSeason>> = runCatching {
    val container = PlexMediaServerProvider.executeContainerGet(
        session = session,
        path = "/library/metadata/$seriesId/children"
    )
    val metadata = container.optJSONArray("Metadata") ?: JSONArray()

    buildList {
        for (index in 0 until metadata.length()) {
            val item = metadata.optJSONObject(index) ?: continue
            if (!item.optString("type").equals("season", ignoreCase = true)) continue
            val id = PlexMediaServerProvider.ratingKey(item)
            if (id.isBlank()) continue

            add(
                MediaServerSeason(
                    id = id,
                    name = item.optString("title").trim().ifBlank {
                        // An untitled season becomes "Season N", or plain "Season" when its index
                        // is missing or zero.
                        val seasonIndex = item.optInt("index", 0)
                        if (seasonIndex > 0) "Season $seasonIndex" else "Season"
                    },
                    indexNumber = item.optInt("index", 0),
                    primaryImageTag = PlexMediaServerProvider.nullableString(item, "thumb")
                )
            )
        }
    }
        .sortedBy { it.indexNumber }
}
