package uk.co.belvalin.desktop.data.iptv

import kotlinx.coroutines.CoroutineScope

/** On-demand VOD browsing. One Xtream `get_vod_streams` call, filtered by
 *  [categoryId] when one is given. Entries without a `stream_id` are skipped. */
internal suspend fun CoroutineScope.fetchMovieCatalogue(
    categoryId: String?,
    session: XtreamSession,
): Result<List<XtreamMovie>> = runCatching {
    // Any failure thrown by the request or the parsing ends up in the returned Result instead of
    // propagating to the caller.
    val raw = XtreamClient.execute(
        XtreamClient.apiUri(session, XtreamClient.actionParameters("get_vod_streams", categoryId)),
        "movie catalogue",
    )
    val array = XtreamClient.parseArrayPayload(raw, "vod_streams", "movies", "streams")
    buildList {
        for (i in 0 until array.length()) {
            // Non-object elements are dropped, so one malformed entry doesn't fail the whole list.
            val item = array.optJSONObject(i) ?: continue
            val id = XtreamClient.readId(item, "stream_id") ?: continue
            // When no category_id is read, the requested category is used, or empty when browsing
            // all; rating is tried before rating_5based.
            add(
                XtreamMovie(
                    vodId = id,
                    title = XtreamClient.cleanString(item.optString("name")) ?: "Movie",
                    cover = XtreamClient.cleanString(item.optString("stream_icon")),
                    categoryId = XtreamClient.cleanString(item.optString("category_id")) ?: categoryId.orEmpty(),
                    containerExtension = XtreamClient.cleanString(item.optString("container_extension")),
                    rating = XtreamClient.firstNonBlank(
                        XtreamClient.cleanString(item.optString("rating")),
                        XtreamClient.cleanString(item.optString("rating_5based")),
                    ),
                    year = XtreamClient.cleanString(item.optString("year")),
                ),
            )
        }
    }
}
