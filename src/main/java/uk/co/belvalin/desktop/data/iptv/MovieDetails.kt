package uk.co.belvalin.desktop.data.iptv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun XtreamClient.getMovieDetails(
    session: XtreamSession,
    movie: XtreamMovie,
): Result<XtreamMovieDetails> = withContext(Dispatchers.IO) {
    runCatching {
        val payload = execute(
            apiUri(session, mapOf("action" to "get_vod_info", "vod_id" to movie.id)),
            "movie information",
        )
        val root = JSONObject(payload)
        // Missing objects become empty ones, so every lookup below falls through to the values the
        // movie already carries instead of failing.
        val info = root.optJSONObject("info") ?: JSONObject()
        val movieData = root.optJSONObject("movie_data") ?: JSONObject()
        // id always comes from the listing movie, not the response. Candidates are listed in
        // priority order: "info", then "movie_data", then the listing. The trailing movie.name
        // keeps name non-null.
        XtreamMovieDetails(
            id = movie.id,
            name = firstNonBlank(
                cleanString(info.optString("name")),
                cleanString(movieData.optString("name")),
                movie.name,
            ) ?: movie.name,
            plot = firstNonBlank(cleanString(info.optString("plot")), cleanString(info.optString("description"))),
            posterUrl = firstNonBlank(
                cleanString(info.optString("movie_image")),
                cleanString(info.optString("cover_big")),
                cleanString(movieData.optString("stream_icon")),
                movie.posterUrl,
            ),
            backdropUrl = readBackdrop(info.opt("backdrop_path")),
            genre = cleanString(info.optString("genre")),
            releaseDate = firstNonBlank(
                cleanString(info.optString("releasedate")),
                cleanString(info.optString("releaseDate")),
                cleanString(info.optString("year")),
                movie.year,
            ),
            rating = firstNonBlank(
                cleanString(info.optString("rating")),
                cleanString(info.optString("rating_5based")),
                movie.rating,
            ),
            duration = firstNonBlank(cleanString(info.optString("duration")), cleanString(info.optString("runtime"))),
            director = cleanString(info.optString("director")),
            cast = cleanString(info.optString("cast")),
            containerExtension = firstNonBlank(
                cleanString(movieData.optString("container_extension")),
                movie.containerExtension,
            ),
        )
    }
}
