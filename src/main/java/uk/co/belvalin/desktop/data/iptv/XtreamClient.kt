package uk.co.belvalin.desktop.data.iptv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.time.Duration
import java.util.Locale

/**
 * Each network call runs on Dispatchers.IO and returns a Result. HTTP errors, size limits and
 * parse errors all come back as failures with user-facing messages.
 */
object XtreamClient {
    /**
     * Redirect.NORMAL follows redirects except from https to http. Per-request timeouts are set in
     * execute.
     */
    private val client: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(15))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    suspend fun authenticate(serverUrl: String, username: String, password: String): Result<XtreamAccount> =
        withContext(Dispatchers.IO) {
            runCatching {
                val root = JSONObject(execute(apiUri(serverUrl, username, password), "account"))
                // Some servers put the account fields at the root instead of under user_info, so
                // the root is read in that case.
                val user = root.optJSONObject("user_info") ?: root
                // A missing or non-numeric auth field counts as rejected. Both the number 1 and
                // the string "1" are accepted.
                if (readInt(user, "auth") != 1) error("The IPTV server rejected those credentials.")
                val formats = mutableListOf<String>()
                val allowed = user.opt("allowed_output_formats")
                if (allowed is JSONArray) {
                    // allowed_output_formats may be an array or a single string. Blank and "null"
                    // entries are dropped.
                    for (index in 0 until allowed.length()) cleanString(allowed.optString(index))?.let(formats::add)
                } else {
                    (allowed as? String)?.let { cleanString(it) }?.let(formats::add)
                }
                XtreamAccount(
                    username = cleanString(user.optString("username")) ?: username.trim(),
                    status = cleanString(user.optString("status")),
                    expirationDate = cleanString(user.optString("exp_date")),
                    maxConnections = readInt(user, "max_connections"),
                    activeConnections = readInt(user, "active_cons"),
                    message = cleanString(user.optString("message")),
                    allowedOutputFormats = formats
                )
            }
        }

    suspend fun getLiveCategories(session: XtreamSession): Result<List<XtreamCategory>> =
        categoryRequest(session, "get_live_categories", "Live TV categories")

    suspend fun getMovieCategories(session: XtreamSession): Result<List<XtreamCategory>> =
        categoryRequest(session, "get_vod_categories", "movie categories")

    suspend fun getSeriesCategories(session: XtreamSession): Result<List<XtreamCategory>> =
        categoryRequest(session, "get_series_categories", "series categories")

    suspend fun getLiveStreams(session: XtreamSession, categoryId: String? = null): Result<List<XtreamStream>> = withContext(Dispatchers.IO) {
        runCatching {
            val array = parseArrayPayload(execute(apiUri(session, actionParameters("get_live_streams", categoryId)), "Live TV catalogue"))
            buildList {
                for (index in 0 until array.length()) {
                    // Rows that are not objects or have no stream_id are skipped, not treated as
                    // errors.
                    val row = array.optJSONObject(index) ?: continue
                    val id = readId(row, "stream_id") ?: continue
                    add(XtreamStream(
                        id = id,
                        name = cleanString(row.optString("name")) ?: "Unnamed channel",
                        categoryId = readId(row, "category_id"),
                        logoUrl = cleanString(row.optString("stream_icon")),
                        epgChannelId = cleanString(row.optString("epg_channel_id")),
                        hasCatchUp = readInt(row, "tv_archive") == 1,
                        directSource = cleanString(row.optString("direct_source"))
                    ))
                }
            }
        }
    }

    suspend fun getMovies(session: XtreamSession, categoryId: String? = null): Result<List<XtreamMovie>> = withContext(Dispatchers.IO) {
        runCatching {
            val array = parseArrayPayload(execute(apiUri(session, actionParameters("get_vod_streams", categoryId)), "movie catalogue"))
            buildList {
                for (index in 0 until array.length()) {
                    val row = array.optJSONObject(index) ?: continue
                    val id = readId(row, "stream_id") ?: continue
                    add(XtreamMovie(
                        id = id,
                        name = cleanString(row.optString("name")) ?: "Unnamed movie",
                        categoryId = readId(row, "category_id"),
                        posterUrl = cleanString(row.optString("stream_icon")),
                        rating = cleanString(row.optString("rating"))?.toDoubleOrNull(),
                        addedAtSeconds = cleanString(row.optString("added"))?.toLongOrNull(),
                        containerExtension = cleanString(row.optString("container_extension")) ?: "mp4"
                    ))
                }
            }
        }
    }

    suspend fun getSeries(session: XtreamSession, categoryId: String? = null): Result<List<XtreamSeries>> = withContext(Dispatchers.IO) {
        runCatching {
            val array = parseArrayPayload(execute(apiUri(session, actionParameters("get_series", categoryId)), "TV series catalogue"))
            buildList {
                for (index in 0 until array.length()) {
                    val row = array.optJSONObject(index) ?: continue
                    val id = readId(row, "series_id") ?: continue
                    add(XtreamSeries(
                        id = id,
                        name = cleanString(row.optString("name")) ?: "Unnamed TV series",
                        categoryId = readId(row, "category_id"),
                        posterUrl = cleanString(row.optString("cover")),
                        rating = cleanString(row.optString("rating"))?.toDoubleOrNull(),
                        releaseDate = firstNonBlank(cleanString(row.optString("releaseDate")), cleanString(row.optString("release_date"))),
                        plot = cleanString(row.optString("plot"))
                    ))
                }
            }
        }
    }

    suspend fun getMovieDetails(session: XtreamSession, movie: XtreamMovie): Result<XtreamMovieDetails> =
        withContext(Dispatchers.IO) {
            runCatching {
                val root = JSONObject(execute(apiUri(session, mapOf("action" to "get_vod_info", "vod_id" to movie.id)), "movie information"))
                val info = root.optJSONObject("info")
                val movieData = root.optJSONObject("movie_data")
                XtreamMovieDetails(
                    movie = movie.copy(
                        name = firstNonBlank(
                            info?.let { cleanString(it.optString("name")) },
                            movieData?.let { cleanString(it.optString("name")) },
                            movie.name
                        ) ?: movie.name,
                        posterUrl = info?.let { cleanString(it.optString("movie_image")) }
                            ?: info?.let { cleanString(it.optString("cover_big")) }
                            ?: movie.posterUrl,
                        backdropUrl = info?.let { readBackdrop(it.opt("backdrop_path")) },
                        rating = info?.let { cleanString(it.optString("rating")) }?.toDoubleOrNull() ?: movie.rating,
                        containerExtension = movieData?.let { cleanString(it.optString("container_extension")) }
                            ?: movie.containerExtension
                    ),
                    plot = info?.let { cleanString(it.optString("plot")) },
                    year = info?.let { cleanString(it.optString("releasedate")) }?.take(4),
                    durationSeconds = info?.optLong("duration_secs") ?: 0L,
                    director = info?.let { cleanString(it.optString("director")) },
                    cast = info?.let { cleanString(it.optString("cast")) },
                    genre = info?.let { cleanString(it.optString("genre")) },
                    country = info?.let { cleanString(it.optString("country")) },
                    youtubeTrailerId = info?.let { cleanString(it.optString("youtube_trailer")) }
                )
            }
        }

    suspend fun getSeriesDetails(session: XtreamSession, series: XtreamSeries): Result<XtreamSeriesDetails> =
        withContext(Dispatchers.IO) {
            runCatching {
                val root = JSONObject(execute(apiUri(session, mapOf("action" to "get_series_info", "series_id" to series.id)), "TV series information"))
                val info = root.optJSONObject("info")
                val seasonInfo = parseSeasonMetadata(root.opt("seasons"))
                val episodeGroups = parseEpisodeGroups(root.opt("episodes"))
                // Seasons come only from the episode groups, in ascending order. A season that
                // appears in the metadata but has no episodes is left out.
                val seasons = episodeGroups.keys.sorted().map { seasonNumber ->
                    val rows = episodeGroups[seasonNumber].orEmpty()
                    XtreamSeason(
                        id = "${series.id}:$seasonNumber",
                        seasonNumber = seasonNumber,
                        name = seasonInfo[seasonNumber]?.let { cleanString(it.optString("name")) } ?: "Season $seasonNumber",
                        posterUrl = seasonInfo[seasonNumber]?.let { cleanString(it.optString("cover")) },
                        episodes = buildList {
                            for (item in rows) {
                                val id = readId(item, "id") ?: continue
                                val itemInfo = item.optJSONObject("info")
                                val episodeNumber = readInt(item, "episode_num")
                                add(XtreamEpisode(
                                    id = id,
                                    seriesId = series.id,
                                    seasonNumber = seasonNumber,
                                    episodeNumber = episodeNumber,
                                    title = cleanString(item.optString("title")) ?: "Episode $episodeNumber",
                                    plot = itemInfo?.let { cleanString(it.optString("plot")) } ?: cleanString(item.optString("plot")),
                                    posterUrl = itemInfo?.let { cleanString(it.optString("movie_image")) } ?: cleanString(item.optString("movie_image")),
                                    durationSeconds = itemInfo?.optLong("duration_secs") ?: 0L,
                                    containerExtension = cleanString(item.optString("container_extension")) ?: "mp4"
                                ))
                            }
                        }.sortedBy { episode -> episode.episodeNumber }
                    )
                }
                XtreamSeriesDetails(
                    series = series.copy(
                        name = info?.let { cleanString(it.optString("name")) } ?: series.name,
                        posterUrl = info?.let { cleanString(it.optString("cover")) } ?: series.posterUrl,
                        backdropUrl = info?.let { readBackdrop(it.opt("backdrop_path")) },
                        rating = info?.let { cleanString(it.optString("rating")) }?.toDoubleOrNull() ?: series.rating,
                        releaseDate = info?.let { cleanString(it.optString("releasedate")) } ?: series.releaseDate,
                        plot = info?.let { cleanString(it.optString("plot")) } ?: series.plot,
                        cast = info?.let { cleanString(it.optString("cast")) },
                        director = info?.let { cleanString(it.optString("director")) },
                        genre = info?.let { cleanString(it.optString("genre")) },
                        youtubeTrailerId = info?.let { cleanString(it.optString("youtube_trailer")) }
                    ),
                    seasons = seasons
                )
            }
        }

    fun buildLiveStreamUrl(session: XtreamSession, stream: XtreamStream, hls: Boolean = false): String {
        // The hls flag picks an m3u8 playlist. The default is a raw ts stream.
        val format = if (hls) "m3u8" else "ts"
        return session.serverUrl.trimEnd('/') + "/live/" + urlPathSegment(session.username) + "/" +
            urlPathSegment(session.password) + "/" + urlPathSegment(stream.id) + "." + format
    }

    fun buildMovieStreamUrl(session: XtreamSession, movie: XtreamMovie): String {
        // A leading dot is dropped and a blank extension falls back to mp4, so ".mkv" gives "mkv".
        val extension = movie.containerExtension?.removePrefix(".")?.ifBlank { null } ?: "mp4"
        return session.serverUrl.trimEnd('/') + "/movie/" + urlPathSegment(session.username) + "/" +
            urlPathSegment(session.password) + "/" + urlPathSegment(movie.id) + "." + extension
    }

    fun buildSeriesEpisodeUrl(session: XtreamSession, episode: XtreamEpisode): String {
        val extension = episode.containerExtension?.removePrefix(".")?.ifBlank { null } ?: "mp4"
        return session.serverUrl.trimEnd('/') + "/series/" + urlPathSegment(session.username) + "/" +
            urlPathSegment(session.password) + "/" + urlPathSegment(episode.id) + "." + extension
    }

    private suspend fun categoryRequest(session: XtreamSession, action: String, label: String): Result<List<XtreamCategory>> =
        withContext(Dispatchers.IO) {
            runCatching {
                val array = parseArrayPayload(execute(apiUri(session, mapOf("action" to action)), label))
                buildList {
                    for (index in 0 until array.length()) {
                        val row = array.optJSONObject(index) ?: continue
                        val id = readId(row, "category_id") ?: continue
                        add(XtreamCategory(id = id, name = cleanString(row.optString("category_name")) ?: "Unnamed category"))
                    }
                }
            }
        }

    // Accepts a bare array, an object wrapping an array under a known key, or an object keyed by row ids.
    private fun parseArrayPayload(text: String, vararg preferredKeys: String): JSONArray {
        // U+FEFF is not whitespace to trim, so the byte order mark is removed on its own and the
        // text is trimmed again after it.
        val clean = text.trim().removePrefix("\ufeff").trim()
        if (clean.startsWith("[")) return JSONArray(clean)
        if (!clean.startsWith("{")) error("The IPTV provider returned an unsupported catalogue response.")
        val root = JSONObject(clean)
        // Caller keys are tried before the defaults, and the same list is searched one level down.
        // An object under "data" holding an array under "items" is found.
        val keys = (preferredKeys.asList() + listOf("data", "results", "items", "list")).distinct()
        keys.forEach { key ->
            root.optJSONArray(key)?.let { return it }
            root.optJSONObject(key)?.let { nested ->
                keys.forEach { nestedKey ->
                    nested.optJSONArray(nestedKey)?.let { return it }
                }
            }
        }
        val objectRows = JSONArray()
        val rootKeys = root.keys().asSequence().toList()
        // This fallback applies only when every root value is an object. One scalar or array value
        // makes the response unrecognised.
        if (rootKeys.isNotEmpty() && rootKeys.all { root.opt(it) is JSONObject }) {
            // Numeric keys sort by value and other keys by text. Keys with no integer value come
            // first, so "10", "2" and "a" become "a", "2", "10".
            rootKeys.sortedWith(compareBy<String> { it.toIntOrNull() }.thenBy { it })
                .forEach { objectRows.put(root.optJSONObject(it)) }
            if (objectRows.length() > 0) return objectRows
        }
        error("The IPTV provider returned a catalogue response BelvaLin could not recognise.")
    }

    private fun execute(uri: URI, label: String): String {
        val maximumBytes = maximumResponseBytes(label)
        val request = HttpRequest.newBuilder(uri)
            .timeout(Duration.ofSeconds(45))
            .header("User-Agent", "BelvaLin-Desktop/0.3.0-beta")
            .GET()
            .build()
        return try {
            val response = client.send(request, HttpResponse.BodyHandlers.ofInputStream())
            if (response.statusCode() !in 200..299) {
                // The body stream is closed before throwing so the connection is released without
                // being read.
                response.body().close()
                error("Server returned HTTP ${response.statusCode()} while loading $label.")
            }
            // This rejects oversized bodies before any bytes are read. The header can be missing
            // or wrong, so readLimitedText still enforces the same limit while streaming.
            val declaredLength = response.headers().firstValueAsLong("Content-Length")
            if (declaredLength.isPresent && declaredLength.asLong > maximumBytes) {
                response.body().close()
                error(
                    "The IPTV provider returned an unusually large $label response (${declaredLength.asLong / (1024 * 1024)} MiB). " +
                        "BelvaLin stopped the import safely."
                )
            }
            // use closes the stream even when the size limit throws partway through.
            val body = response.body().use { stream -> stream.readLimitedText(maximumBytes, label) }
            if (body.isBlank()) error("The IPTV server returned an empty $label response.")
            body
        } catch (outOfMemory: OutOfMemoryError) {
            error(
                "The IPTV provider $label response exceeded the memory available to BelvaLin Desktop. " +
                    "The import was stopped safely."
            )
        }
    }

    /**
     * The limit is picked from the label text, and the order of the checks matters: "Live TV
     * categories" gets 12 MiB, "account" gets 4 MiB, "movie information" and "TV series
     * information" get 24 MiB, and every "catalogue" label falls through to 128 MiB. Renaming a
     * label at a call site changes its limit.
     */
    private fun maximumResponseBytes(label: String): Long = when {
        label.contains("categories", ignoreCase = true) -> 12L * 1024L * 1024L
        label.contains("account", ignoreCase = true) -> 4L * 1024L * 1024L
        label.contains("information", ignoreCase = true) -> 24L * 1024L * 1024L
        else -> 128L * 1024L * 1024L
    }

    private fun InputStream.readLimitedText(maximumBytes: Long, label: String): String {
        // The starting capacity is capped at 4 MiB, so a 128 MiB limit does not reserve 128 MiB up
        // front. The cap also keeps toInt in range.
        val output = ByteArrayOutputStream(minOf(maximumBytes, 4L * 1024L * 1024L).toInt())
        val buffer = ByteArray(64 * 1024)
        var total = 0L
        while (true) {
            val read = read(buffer)
            if (read < 0) break
            total += read
            // The total is checked before writing, so the buffer never holds more than
            // maximumBytes. A body exactly at the limit is accepted.
            if (total > maximumBytes) {
                error(
                    "The IPTV provider returned an unusually large $label response (over ${maximumBytes / (1024 * 1024)} MiB). " +
                        "BelvaLin stopped the import safely."
                )
            }
            output.write(buffer, 0, read)
        }
        // The body is always decoded as UTF-8, whatever charset the response declares.
        return output.toString(StandardCharsets.UTF_8)
    }

    private fun apiUri(session: XtreamSession, extra: Map<String, String>): URI =
        apiUri(session.serverUrl, session.username, session.password, extra)

    private fun apiUri(serverUrl: String, username: String, password: String, extra: Map<String, String> = emptyMap()): URI {
        val base = cleanServerUrl(serverUrl)
        val query = buildList {
            add("username=${encode(username.trim())}")
            // Only the username is trimmed. The password is sent exactly as entered, so its
            // leading and trailing spaces count.
            add("password=${encode(password)}")
            extra.forEach { (key, value) -> add("${encode(key)}=${encode(value)}") }
        }.joinToString("&")
        return URI.create("$base/player_api.php?$query")
    }

    private fun cleanServerUrl(serverUrl: String): String {
        // Trailing slashes are dropped so that appending "/player_api.php" never gives a double
        // slash.
        val clean = serverUrl.trim().trimEnd('/')
        if (clean.isBlank()) error("Enter the IPTV server URL.")
        val uri = runCatching { URI(clean) }.getOrNull() ?: error("The server URL is not valid.")
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        // && binds tighter than ||, so this rejects any scheme other than http or https, and also
        // any URI where java.net.URI found no host.
        if (scheme != "http" && scheme != "https" || uri.host.isNullOrBlank()) {
            error("The server URL must start with http:// or https:// and include a valid host.")
        }
        return clean
    }

    /**
     * Numeric ids are converted through Long, so 42.0 becomes "42" and fractions are truncated.
     * String ids keep their text after cleaning.
     */
    private fun readId(json: JSONObject, key: String): String? =
        when (val value = json.opt(key)) {
            is Number -> value.toLong().toString()
            is String -> cleanString(value)
            else -> null
        }

    // Backdrops arrive either as a JSON array, a plain string, or a string holding a JSON array.
    private fun readBackdrop(value: Any?): String? =
        when (value) {
            is JSONArray -> if (value.length() > 0) cleanString(value.optString(0)) else null
            is String -> {
                // For a string, the result is its first array element if it parses as a JSON
                // array, or the raw string if parsing fails. "[]" gives null.
                val cleaned = cleanString(value) ?: return null
                if (cleaned.startsWith("[")) {
                    runCatching { cleanString(JSONArray(cleaned).optString(0)) }.getOrDefault(cleaned)
                } else {
                    cleaned
                }
            }
            else -> null
        }

    /**
     * Fractional numbers are truncated. A string like "1.0" yields null, not 1.
     */
    private fun readInt(json: JSONObject, key: String): Int? =
        when (val value = json.opt(key)) {
            is Number -> value.toInt()
            is String -> value.trim().toIntOrNull()
            else -> null
        }

    private fun parseSeasonMetadata(value: Any?): Map<Int, JSONObject> = buildMap {
        when (value) {
            is JSONArray -> for (index in 0 until value.length()) {
                val season = value.optJSONObject(index) ?: continue
                val number = readInt(season, "season_number") ?: readInt(season, "id") ?: continue
                put(number, season)
            }
            is JSONObject -> {
                val keys = value.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val season = value.optJSONObject(key) ?: continue
                    // A numeric key takes priority over the season_number field inside the object.
                    // In the array form above, season_number is tried before id.
                    val number = key.toIntOrNull() ?: readInt(season, "season_number") ?: continue
                    put(number, season)
                }
            }
        }
    }

    // Episodes are grouped by season either as an object keyed by season number or as a flat array.
    private fun parseEpisodeGroups(value: Any?): Map<Int, List<JSONObject>> {
        val result = LinkedHashMap<Int, MutableList<JSONObject>>()
        when (value) {
            is JSONObject -> {
                val keys = value.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // Non-numeric season keys are skipped. Keys that parse to the same number,
                    // such as "1" and "01", merge into one list.
                    val seasonNumber = key.toIntOrNull() ?: continue
                    val episodes = value.optJSONArray(key) ?: continue
                    val target = result.getOrPut(seasonNumber) { mutableListOf() }
                    for (index in 0 until episodes.length()) {
                        episodes.optJSONObject(index)?.let(target::add)
                    }
                }
            }
            is JSONArray -> for (index in 0 until value.length()) {
                val episode = value.optJSONObject(index) ?: continue
                val seasonNumber = readInt(episode, "season") ?: continue
                result.getOrPut(seasonNumber) { mutableListOf() }.add(episode)
            }
        }
        return result
    }

    // Providers send "null" or "false" in place of missing text.
    private fun cleanString(value: String?): String? {
        // Blank text becomes null, which lets the ?: fallbacks in callers take over.
        val cleaned = value?.trim()?.takeIf { it.isNotBlank() } ?: return null
        return if (!cleaned.equals("null", ignoreCase = true) && !cleaned.equals("false", ignoreCase = true)) cleaned else null
    }

    private fun firstNonBlank(vararg values: String?): String? =
        values.firstOrNull { !it.isNullOrBlank() }

    /**
     * URLEncoder does form encoding and turns spaces into '+'. A literal '+' has already become
     * %2B, so this replace only changes spaces to %20.
     */
    private fun encode(value: String): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20")

    // Encoded slashes are escaped again so they survive as part of a single path segment.
    private fun urlPathSegment(value: String): String =
        encode(value).replace("%2F", "%252F")

    private fun actionParameters(action: String, categoryId: String?): Map<String, String> = buildMap {
        put("action", action)
        // A null or blank category omits the parameter, and the server then returns the whole
        // catalogue.
        if (!categoryId.isNullOrBlank()) put("category_id", categoryId)
    }
}
