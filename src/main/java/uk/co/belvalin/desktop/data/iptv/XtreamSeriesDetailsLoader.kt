package uk.co.belvalin.desktop.data.iptv

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Builds seasons and episodes for a single series from `get_series_info`.
 */
internal suspend fun CoroutineScope.loadSeriesDetails(
    session: XtreamSession,
    series: XtreamSeries,
): Result<XtreamSeriesDetails> =
    runCatching {
        // A body that is not a JSON object throws here, and runCatching turns that, or any request
        // failure, into a failed Result instead of letting it escape.
        val root =
            JSONObject(
                XtreamClient.execute(
                    XtreamClient.apiUri(session, mapOf("action" to "get_series_info", "series_id" to series.id)),
                    "series information",
                ),
            )
        // A missing or non-object "info" becomes empty, so every series-level field below falls
        // back to the values already on [series].
        val info = root.optJSONObject("info") ?: JSONObject()
        val seasonMetadata = XtreamClient.parseSeasonMetadata(root.opt("seasons"))
        val episodesBySeason = XtreamClient.parseEpisodeGroups(root.opt("episodes"))

        // Seasons can be named in either the metadata or the episode groups. The union removes
        // duplicates and puts them in sorted order.
        val seasonNumbers = (seasonMetadata.keys + episodesBySeason.keys).toSortedSet()
        val seasons =
            seasonNumbers.mapNotNull { seasonNumber ->
                val episodesJson = episodesBySeason[seasonNumber] ?: emptyList()
                // Entries without a readable id are dropped. The index still counts them, so a
                // fallback episode number is the entry's position in the source list.
                val episodes =
                    episodesJson
                        .mapIndexedNotNull { index, entry ->
                            val episodeId = XtreamClient.readId(entry, "id") ?: return@mapIndexedNotNull null
                            val episodeInfo = entry.optJSONObject("info") ?: JSONObject()
                            // Without a readable "episode_num", the third entry in the list
                            // becomes episode 3. Two entries can end up with the same number.
                            val episodeNumber = XtreamClient.readInt(entry, "episode_num") ?: index + 1
                            // An entry's own "season" value wins over the group it was listed
                            // under.
                            XtreamEpisode(
                                id = episodeId,
                                title =
                                    XtreamClient.firstNonBlank(
                                        XtreamClient.cleanString(entry.optString("title")),
                                        XtreamClient.cleanString(episodeInfo.optString("name")),
                                        "Episode $episodeNumber",
                                    ) ?: "Episode $episodeNumber",
                                episodeNumber = episodeNumber,
                                season = XtreamClient.readInt(entry, "season") ?: seasonNumber,
                                containerExtension = XtreamClient.cleanString(entry.optString("container_extension")),
                                imageUrl =
                                    XtreamClient.firstNonBlank(
                                        XtreamClient.cleanString(episodeInfo.optString("movie_image")),
                                        XtreamClient.cleanString(entry.optString("movie_image")),
                                    ),
                                plot =
                                    XtreamClient.firstNonBlank(
                                        XtreamClient.cleanString(episodeInfo.optString("plot")),
                                        XtreamClient.cleanString(entry.optString("plot")),
                                    ),
                                duration = XtreamClient.cleanString(episodeInfo.optString("duration")),
                                rating = XtreamClient.cleanString(episodeInfo.optString("rating")),
                                releaseDate =
                                    XtreamClient.firstNonBlank(
                                        XtreamClient.cleanString(episodeInfo.optString("releasedate")),
                                        XtreamClient.cleanString(episodeInfo.optString("releaseDate")),
                                    ),
                            )
                        }.sortedBy { it.episodeNumber }

                // Seasons that have only metadata, or whose episodes all lacked ids, are left out.
                if (episodes.isEmpty()) {
                    return@mapNotNull null
                }

                val metadata = seasonMetadata[seasonNumber]
                // For the season cover, "cover_big" is preferred over "cover".
                XtreamSeason(
                    number = seasonNumber,
                    name =
                        XtreamClient.firstNonBlank(
                            metadata?.let { XtreamClient.cleanString(it.optString("name")) },
                            "Season $seasonNumber",
                        ) ?: "Season $seasonNumber",
                    coverUrl =
                        XtreamClient.firstNonBlank(
                            metadata?.let { XtreamClient.cleanString(it.optString("cover_big")) },
                            metadata?.let { XtreamClient.cleanString(it.optString("cover")) },
                        ),
                    overview = metadata?.let { XtreamClient.cleanString(it.optString("overview")) },
                    airDate = metadata?.let { XtreamClient.cleanString(it.optString("air_date")) },
                    episodes = episodes,
                )
            }

        // Values from "info" win over the listing's [series]. The cover checks "cover" before
        // "cover_big", the reverse of the season order. Director and cast have no fallback.
        XtreamSeriesDetails(
            seriesId = series.id,
            name =
                XtreamClient.firstNonBlank(
                    XtreamClient.cleanString(info.optString("name")),
                    series.name,
                ) ?: series.name,
            coverUrl =
                XtreamClient.firstNonBlank(
                    XtreamClient.cleanString(info.optString("cover")),
                    XtreamClient.cleanString(info.optString("cover_big")),
                    series.coverUrl,
                ),
            backdropUrl = XtreamClient.firstNonBlank(XtreamClient.readBackdrop(info.opt("backdrop_path")), series.backdropUrl),
            plot = XtreamClient.firstNonBlank(XtreamClient.cleanString(info.optString("plot")), series.plot),
            genre = XtreamClient.firstNonBlank(XtreamClient.cleanString(info.optString("genre")), series.genre),
            rating =
                XtreamClient.firstNonBlank(
                    XtreamClient.cleanString(info.optString("rating")),
                    XtreamClient.cleanString(info.optString("rating_5based")),
                    series.rating,
                ),
            releaseDate =
                XtreamClient.firstNonBlank(
                    XtreamClient.cleanString(info.optString("releaseDate")),
                    XtreamClient.cleanString(info.optString("releasedate")),
                    series.releaseDate,
                ),
            director = XtreamClient.cleanString(info.optString("director")),
            cast = XtreamClient.cleanString(info.optString("cast")),
            episodeRuntime =
                XtreamClient.firstNonBlank(
                    XtreamClient.cleanString(info.optString("episode_run_time")),
                    XtreamClient.cleanString(info.optString("episode_runtime")),
                ),
            seasons = seasons,
        )
    }
