package uk.co.belvalin.desktop.data.iptv

import kotlinx.coroutines.CoroutineScope

/** On-demand series browsing. Same shape as [fetchMovieCatalogue]: one
 *  `get_series` list call, filtered by [categoryId] when one is given. */
internal suspend fun CoroutineScope.fetchSeriesCatalogue(
    categoryId: String?,
    session: XtreamSession,
): Result<List<XtreamSeries>> = runCatching {
    // As with movies, request and parse failures come back as a failed Result, not a thrown
    // exception.
    val raw = XtreamClient.execute(
        XtreamClient.apiUri(session, XtreamClient.actionParameters("get_series", categoryId)),
        "series catalogue",
    )
    val array = XtreamClient.parseArrayPayload(raw, "series", "shows")
    buildList {
        for (i in 0 until array.length()) {
            // Non-object entries and those without series_id are skipped, so every kept series has
            // an id.
            val item = array.optJSONObject(i) ?: continue
            val id = XtreamClient.readId(item, "series_id") ?: continue
            // Each pair tries the first key before the second: cover before cover_big, releaseDate
            // before releasedate, rating before rating_5based. Missing category_id falls back to
            // the requested category, or empty.
            add(
                XtreamSeries(
                    seriesId = id,
                    title = XtreamClient.cleanString(item.optString("name")) ?: "Series",
                    cover = XtreamClient.firstNonBlank(
                        XtreamClient.cleanString(item.optString("cover")),
                        XtreamClient.cleanString(item.optString("cover_big")),
                    ),
                    categoryId = XtreamClient.cleanString(item.optString("category_id")) ?: categoryId.orEmpty(),
                    plot = XtreamClient.cleanString(item.optString("plot")),
                    genre = XtreamClient.cleanString(item.optString("genre")),
                    rating = XtreamClient.firstNonBlank(
                        XtreamClient.cleanString(item.optString("rating")),
                        XtreamClient.cleanString(item.optString("rating_5based")),
                    ),
                    year = XtreamClient.firstNonBlank(
                        XtreamClient.cleanString(item.optString("releaseDate")),
                        XtreamClient.cleanString(item.optString("releasedate")),
                    ),
                    backdrop = XtreamClient.readBackdrop(item.opt("backdrop_path")),
                ),
            )
        }
    }
}
