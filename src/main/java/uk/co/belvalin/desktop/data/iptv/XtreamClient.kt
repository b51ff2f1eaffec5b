/*
 * Talks to an IPTV panel's player_api.php endpoint through the JDK HttpClient, turns its loosely
 * typed JSON into account, category, catalogue and detail models, and builds direct playback URLs.
 * Every public suspend function switches to Dispatchers.IO and wraps its work in runCatching, so
 * network, size-limit and parsing failures come back as a failed Result rather than being thrown.
 * A request goes through apiUri, which checks the server URL and encodes the credentials into the
 * query, then execute, which checks status, size and emptiness. A parser that accepts several
 * payload shapes follows, and cleanString, readId, readInt and firstNonBlank then normalise each
 * field. The shared client is the only state the object holds, so callers pass credentials in an
 * XtreamSession on every call.
 */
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

object XtreamClient {
    /**
     * One client is reused by every request. The 15-second limit covers only connecting, and
     * execute sets a separate per-request timeout. NORMAL follows redirects except from https to
     * http.
     */
    private val client: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(15))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    /**
     * Calls player_api.php with no action. The account JSON may nest the user fields under
     * user_info or put them at the root. It must report auth equal to 1, as a number or a numeric
     * string, or the Result fails with a rejection message.
     */
    suspend fun authenticate(serverUrl: String, username: String, password: String): Result<XtreamAccount> =
        withContext(Dispatchers.IO) {
            runCatching {
                // Runs first so that a blank or non-http(s) URL fails before any request. apiUri
                // repeats the same check on the raw serverUrl.
                val cleanServerUrl = cleanServerUrl(serverUrl)
                // The label "account" selects the 4 MiB response limit in maximumResponseBytes.
                val root = JSONObject(execute(apiUri(serverUrl, username, password), "account"))
                // Falling back to the root object lets servers that return the user fields at the
                // top level still authenticate.
                val user = root.optJSONObject("user_info") ?: root
                val serverInfo = root.optJSONObject("server_info")
                // readInt gives null for a missing or non-numeric auth field, and null is not 1,
                // so a missing auth counts as a rejection just like 0.
                if (readInt(user, "auth") != 1) error("The IPTV server rejected those credentials.")
                // Defaults fill the gaps: username falls back to the trimmed input, status to
                // "Unknown", and connection counts to 0. serverUrl prefers the url from
                // server_info over the cleaned input URL.
                XtreamAccount(
                    authenticated = true,
                    username = cleanString(user.optString("username")) ?: username.trim(),
                    status = cleanString(user.optString("status")) ?: "Unknown",
                    expiryDate = cleanString(user.optString("exp_date")),
                    activeConnections = readInt(user, "active_cons") ?: 0,
                    maxConnections = readInt(user, "max_connections") ?: 0,
                    serverUrl = cleanString(serverInfo?.optString("url")) ?: cleanServerUrl,
                    serverTimezone = cleanString(serverInfo?.optString("timezone")),
                )
            }
        }

    /**
     * The three category getters differ only in action and label. Each label contains
     * "categories", so each response is capped at 12 MiB.
     */
    suspend fun getLiveCategories(session: XtreamSession): Result<List<XtreamCategory>> =
        categoryRequest(session, "get_live_categories", "Live TV categories")

    suspend fun getMovieCategories(session: XtreamSession): Result<List<XtreamCategory>> =
        categoryRequest(session, "get_vod_categories", "movie categories")

    suspend fun getSeriesCategories(session: XtreamSession): Result<List<XtreamCategory>> =
        categoryRequest(session, "get_series_categories", "series categories")

    /**
     * A null or blank categoryId fetches every channel, because actionParameters leaves
     * category_id out of the query in that case.
     */
    suspend fun getLiveStreams(session: XtreamSession, categoryId: String? = null): Result<List<XtreamStream>> = withContext(Dispatchers.IO) {
        runCatching {
            val payload = execute(
                apiUri(session, actionParameters("get_live_streams", categoryId)),
                "Live TV channels",
            )
            // Tries live_streams, streams and channels before the generic keys in
            // parseArrayPayload.
            val streams = parseArrayPayload(payload, "live_streams", "streams", "channels")
            buildList {
                for (index in 0 until streams.length()) {
                    // Rows that are not objects, lack a usable stream_id or have no real name are
                    // skipped without error, so the list can be shorter than the array.
                    val stream = streams.optJSONObject(index) ?: continue
                    val id = readId(stream, "stream_id") ?: continue
                    val name = cleanString(stream.optString("name")) ?: continue
                    // A row without category_id takes the requested categoryId, or an empty string
                    // when the whole catalogue was requested.
                    add(
                        XtreamStream(
                            id = id,
                            name = name,
                            iconUrl = cleanString(stream.optString("stream_icon")),
                            categoryId = cleanString(stream.optString("category_id")) ?: categoryId.orEmpty(),
                            epgChannelId = cleanString(stream.optString("epg_channel_id")),
                            containerExtension = cleanString(stream.optString("container_extension")),
                        ),
                    )
                }
            }
        }
    }

    /**
     * Follows the same flow as live streams with the get_vod_streams action. Only a missing
     * stream_id drops a movie, and a missing name becomes "Movie".
     */
    suspend fun getMovies(session: XtreamSession, categoryId: String? = null): Result<List<XtreamMovie>> = withContext(Dispatchers.IO) {
        runCatching {
            // "movie catalogue" matches none of the earlier keywords in maximumResponseBytes, so
            // it gets the 128 MiB limit.
            val raw = XtreamClient.execute(
                XtreamClient.apiUri(session, XtreamClient.actionParameters("get_vod_streams", categoryId)),
                "movie catalogue",
            )
            val array = XtreamClient.parseArrayPayload(raw, "vod_streams", "movies", "streams")
            buildList {
                for (i in 0 until array.length()) {
                    val item = array.optJSONObject(i) ?: continue
                    val id = XtreamClient.readId(item, "stream_id") ?: continue
                    // cleanString turns "null" and "false" into null before firstNonBlank runs.
                    // For example, rating "null" with rating_5based "3.5" yields "3.5".
                    add(
                        XtreamMovie(
                            id = id,
                            name = XtreamClient.cleanString(item.optString("name")) ?: "Movie",
                            posterUrl = XtreamClient.cleanString(item.optString("stream_icon")),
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
    }

    /**
     * Series rows are keyed by series_id, and a missing name becomes "Series". The cover prefers
     * cover over cover_big, and releaseDate accepts either spelling of the key.
     */
    suspend fun getSeries(session: XtreamSession, categoryId: String? = null): Result<List<XtreamSeries>> = withContext(Dispatchers.IO) {
        runCatching {
            val raw = XtreamClient.execute(
                XtreamClient.apiUri(session, XtreamClient.actionParameters("get_series", categoryId)),
                "series catalogue",
            )
            val array = XtreamClient.parseArrayPayload(raw, "series", "shows")
            buildList {
                for (i in 0 until array.length()) {
                    val item = array.optJSONObject(i) ?: continue
                    val id = XtreamClient.readId(item, "series_id") ?: continue
                    // backdropUrl goes through readBackdrop because backdrop_path can arrive as an
                    // array, a plain string or a string holding an array.
                    add(
                        XtreamSeries(
                            id = id,
                            name = XtreamClient.cleanString(item.optString("name")) ?: "Series",
                            coverUrl = XtreamClient.firstNonBlank(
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
                            releaseDate = XtreamClient.firstNonBlank(
                                XtreamClient.cleanString(item.optString("releaseDate")),
                                XtreamClient.cleanString(item.optString("releasedate")),
                            ),
                            backdropUrl = XtreamClient.readBackdrop(item.opt("backdrop_path")),
                        ),
                    )
                }
            }
        }
    }

    /**
     * Makes one get_vod_info call and merges info, movie_data and the list's XtreamMovie. Name,
     * poster, release date, rating and container therefore keep their list values when the details
     * omit them.
     */
    suspend fun getMovieDetails(session: XtreamSession, movie: XtreamMovie): Result<XtreamMovieDetails> =
        withContext(Dispatchers.IO) {
            runCatching {
                val payload = execute(
                    apiUri(session, mapOf("action" to "get_vod_info", "vod_id" to movie.id)),
                    "movie information",
                )
                // The JSONObject constructor throws on a non-object payload, and runCatching turns
                // that into a failed Result.
                val root = JSONObject(payload)
                // A missing info or movie_data becomes an empty object, so the lookups below
                // simply yield nothing instead of needing null checks.
                val info = root.optJSONObject("info") ?: JSONObject()
                val movieData = root.optJSONObject("movie_data") ?: JSONObject()
                // The trailing elvis keeps a non-null name when all three candidates are blank.
                // The release date also falls back to the info year and then the list year.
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

    /**
     * Makes one get_series_info call for info, season metadata and episodes. Seasons are built
     * from the season numbers found in either source. A season that has episodes but no metadata
     * still appears, and one with only metadata is dropped.
     */
    suspend fun getSeriesDetails(session: XtreamSession, series: XtreamSeries): Result<XtreamSeriesDetails> =
        withContext(Dispatchers.IO) {
            runCatching {
                val root =
                    JSONObject(
                        XtreamClient.execute(
                            XtreamClient.apiUri(session, mapOf("action" to "get_series_info", "series_id" to series.id)),
                            "series information",
                        ),
                    )
                val info = root.optJSONObject("info") ?: JSONObject()
                val seasonMetadata = XtreamClient.parseSeasonMetadata(root.opt("seasons"))
                val episodesBySeason = XtreamClient.parseEpisodeGroups(root.opt("episodes"))

                // Sorts the union of season numbers ascending. For example, metadata keys {2, 0,
                // 1} and episode keys {1, 2} give 0, 1, 2, and season 0 is then dropped if it has
                // no episodes.
                val seasonNumbers = (seasonMetadata.keys + episodesBySeason.keys).toSortedSet()
                val seasons =
                    seasonNumbers.mapNotNull { seasonNumber ->
                        val episodesJson = episodesBySeason[seasonNumber] ?: emptyList()
                        // The episodes built here are sorted by episodeNumber with sortedBy. It is
                        // a stable sort, so entries with the same number keep the server's order.
                        val episodes =
                            episodesJson
                                .mapIndexedNotNull { index, entry ->
                                    val episodeId = XtreamClient.readId(entry, "id") ?: return@mapIndexedNotNull null
                                    val episodeInfo = entry.optJSONObject("info") ?: JSONObject()
                                    // A missing episode_num falls back to the 1-based position in
                                    // the season's list, so the third entry becomes episode 3.
                                    val episodeNumber = XtreamClient.readInt(entry, "episode_num") ?: index + 1
                                    // The title tries title, then info.name, then "Episode N".
                                    // seasonNumber prefers the entry's own season field, so an
                                    // episode can carry a number different from the group it was
                                    // filed under.
                                    XtreamEpisode(
                                        id = episodeId,
                                        title =
                                            XtreamClient.firstNonBlank(
                                                XtreamClient.cleanString(entry.optString("title")),
                                                XtreamClient.cleanString(episodeInfo.optString("name")),
                                                "Episode $episodeNumber",
                                            ) ?: "Episode $episodeNumber",
                                        episodeNumber = episodeNumber,
                                        seasonNumber = XtreamClient.readInt(entry, "season") ?: seasonNumber,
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

                        // Returning null here lets mapNotNull drop a season with no playable
                        // episodes.
                        if (episodes.isEmpty()) {
                            return@mapNotNull null
                        }

                        // metadata is null for a season known only from episodes. Its name then
                        // becomes "Season N" and its cover, overview and air date stay null.
                        val metadata = seasonMetadata[seasonNumber]
                        // The season cover tries cover_big before cover.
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

                // Series-level fields prefer the info object and fall back to the XtreamSeries
                // from the catalogue. Director, cast and episodeRuntime have no catalogue
                // fallback.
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
        }

    /**
     * Credentials travel as path segments, not query parameters, and serverUrl only loses trailing
     * slashes here. For example, user "a b", password "p/q" and id 12 give
     * ".../live/a%20b/p%2Fq/12.ts".
     */
    fun buildLiveStreamUrl(session: XtreamSession, stream: XtreamStream, preferHls: Boolean = false): String {
        // The preferHls flag picks an m3u8 playlist. The default is a raw ts stream.
        val format = if (preferHls) "m3u8" else "ts"
        return session.serverUrl.trimEnd('/') + "/live/" + urlPathSegment(session.username) + "/" +
            urlPathSegment(session.password) + "/" + urlPathSegment(stream.id) + "." + format
    }

    fun buildMovieStreamUrl(session: XtreamSession, movie: XtreamMovie): String {
        // A leading dot is removed, so ".mkv" becomes "mkv". A null, blank or bare "." extension
        // falls back to "mp4".
        val extension = movie.containerExtension?.removePrefix(".")?.ifBlank { null } ?: "mp4"
        return session.serverUrl.trimEnd('/') + "/movie/" + urlPathSegment(session.username) + "/" +
            urlPathSegment(session.password) + "/" + urlPathSegment(movie.id) + "." + extension
    }

    /**
     * Uses the episode's own id under /series/, not the series id, with the same extension rule as
     * movies.
     */
    fun buildSeriesEpisodeUrl(session: XtreamSession, episode: XtreamEpisode): String {
        val extension = episode.containerExtension?.removePrefix(".")?.ifBlank { null } ?: "mp4"
        return session.serverUrl.trimEnd('/') + "/series/" + urlPathSegment(session.username) + "/" +
            urlPathSegment(session.password) + "/" + urlPathSegment(episode.id) + "." + extension
    }

    /**
     * Rows are read from a bare array or from "categories" or the generic keys. Rows without
     * category_id are skipped, and a missing name becomes "Unnamed category".
     */
    private suspend fun categoryRequest(session: XtreamSession, action: String, label: String): Result<List<XtreamCategory>> =
        withContext(Dispatchers.IO) {
            runCatching {
                val array = parseArrayPayload(execute(apiUri(session, mapOf("action" to action)), label), "categories")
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
        // Strips surrounding whitespace and a leading byte-order mark, trimming again because
        // whitespace can sit on either side of the mark.
        val clean = text.trim().removePrefix("\ufeff").trim()
        // A bare array is returned at once, and the key search is skipped.
        if (clean.startsWith("[")) return JSONArray(clean)
        if (!clean.startsWith("{")) error("The IPTV provider returned an unsupported catalogue response.")
        val root = JSONObject(clean)
        // The caller's keys are tried before "data", "results", "items" and "list", and distinct
        // drops any repeats.
        val keys = (preferredKeys.asList() + listOf("data", "results", "items", "list")).distinct()
        // A direct array under a key wins. If the key holds an object instead, every key is tried
        // one level inside it, so {"data":{"items":[...]}} returns the items array. Each return
        // exits parseArrayPayload itself, not just the lambda.
        keys.forEach { key ->
            root.optJSONArray(key)?.let { return it }
            root.optJSONObject(key)?.let { nested ->
                keys.forEach { nestedKey ->
                    nested.optJSONArray(nestedKey)?.let { return it }
                }
            }
        }
        // As a last resort, an object whose values are all objects, such as
        // {"2":{...},"10":{...}}, is treated as rows keyed by id.
        val objectRows = JSONArray()
        val rootKeys = root.keys().asSequence().toList()
        if (rootKeys.isNotEmpty() && rootKeys.all { root.opt(it) is JSONObject }) {
            // compareBy puts null first, so non-numeric keys come before numeric ones. Numbers
            // sort by value and ties sort by text, so "10", "2", "x" become "x", "2", "10".
            rootKeys.sortedWith(compareBy<String> { it.toIntOrNull() }.thenBy { it })
                .forEach { objectRows.put(root.optJSONObject(it)) }
            if (objectRows.length() > 0) return objectRows
        }
        // Reached for an empty object, or one with a non-object value and no matching array key.
        error("The IPTV provider returned a catalogue response BelvaLin could not recognise.")
    }

    /**
     * Blocks while sending and reading. Every caller runs it inside withContext(Dispatchers.IO).
     * It returns the whole body as text or throws IllegalStateException through error().
     */
    private fun execute(uri: URI, label: String): String {
        val maximumBytes = maximumResponseBytes(label)
        val request = HttpRequest.newBuilder(uri)
            .timeout(Duration.ofSeconds(45))
            .header("User-Agent", "BelvaLin-Desktop/0.3.0-beta")
            .GET()
            .build()
        return try {
            val response = client.send(request, HttpResponse.BodyHandlers.ofInputStream())
            // On a non-2xx status the body stream is closed before throwing. The message names
            // status and label, for example "HTTP 403 while loading account".
            if (response.statusCode() !in 200..299) {
                response.body().close()
                error("Server returned HTTP ${response.statusCode()} while loading $label.")
            }
            // A declared length over the limit fails before any body is read. For example, 30 MiB
            // declared for "movie information" fails against 24 MiB. When the header is absent,
            // readLimitedText enforces the limit while streaming.
            val declaredLength = response.headers().firstValueAsLong("Content-Length")
            if (declaredLength.isPresent && declaredLength.asLong > maximumBytes) {
                response.body().close()
                error(
                    "The IPTV provider returned an unusually large $label response (${declaredLength.asLong / (1024 * 1024)} MiB). " +
                        "BelvaLin stopped the import safely."
                )
            }
            // use closes the stream whether reading completes or throws.
            val body = response.body().use { stream -> stream.readLimitedText(maximumBytes, label) }
            // A 2xx response with a blank body still fails.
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
     * categories" gets 12 MiB, "account" gets 4 MiB, "movie information" and "series
     * information" get 24 MiB, and every "catalogue" label falls through to 128 MiB. Renaming a
     * label at a call site changes its limit.
     */
    private fun maximumResponseBytes(label: String): Long = when {
        label.contains("categories", ignoreCase = true) -> 12L * 1024L * 1024L
        label.contains("account", ignoreCase = true) -> 4L * 1024L * 1024L
        label.contains("information", ignoreCase = true) -> 24L * 1024L * 1024L
        else -> 128L * 1024L * 1024L
    }

    /**
     * Reads 64 KiB chunks and preallocates the smaller of the limit and 4 MiB. It decodes UTF-8
     * once at the end, so multibyte characters split across chunks decode correctly.
     */
    private fun InputStream.readLimitedText(maximumBytes: Long, label: String): String {
        // The capacity is at most 4 MiB, so toInt always fits.
        val output = ByteArrayOutputStream(minOf(maximumBytes, 4L * 1024L * 1024L).toInt())
        val buffer = ByteArray(64 * 1024)
        var total = 0L
        while (true) {
            val read = read(buffer)
            if (read < 0) break
            total += read
            // The check runs before the write. With a 12 MiB limit, a 13 MiB body throws once the
            // total passes 12582912 bytes, and the overflowing chunk is never stored.
            if (total > maximumBytes) {
                error(
                    "The IPTV provider returned an unusually large $label response (over ${maximumBytes / (1024 * 1024)} MiB). " +
                        "BelvaLin stopped the import safely."
                )
            }
            output.write(buffer, 0, read)
        }
        return output.toString(StandardCharsets.UTF_8)
    }

    /**
     * Forwards the credentials stored in the session.
     */
    private fun apiUri(session: XtreamSession, extra: Map<String, String>): URI =
        apiUri(session.serverUrl, session.username, session.password, extra)

    /**
     * Builds base/player_api.php?username=...&password=... followed by the extras in map order.
     * For example, get_live_streams with category 5 ends "&action=get_live_streams&category_id=5".
     * The username is trimmed but the password is sent exactly as given.
     */
    private fun apiUri(serverUrl: String, username: String, password: String, extra: Map<String, String> = emptyMap()): URI {
        val base = cleanServerUrl(serverUrl)
        val query = buildList {
            add("username=${encode(username.trim())}")
            add("password=${encode(password)}")
            extra.forEach { (key, value) -> add("${encode(key)}=${encode(value)}") }
        }.joinToString("&")
        // URI.create throws IllegalArgumentException on malformed text, which the calling
        // runCatching reports.
        return URI.create("$base/player_api.php?$query")
    }

    /**
     * Returns the input with spaces and trailing slashes removed, keeping any port or path. It
     * throws with a message for the user when the URL is blank, unparsable, not http(s) or has no
     * host.
     */
    private fun cleanServerUrl(serverUrl: String): String {
        val clean = serverUrl.trim().trimEnd('/')
        if (clean.isBlank()) error("Enter the IPTV server URL.")
        // The URI constructor throws URISyntaxException on illegal characters, and that is
        // replaced by a plain message.
        val uri = runCatching { URI(clean) }.getOrNull() ?: error("The server URL is not valid.")
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        // && binds tighter than ||, so this fails when the scheme is neither http nor https, or
        // when the host is null or blank.
        if (scheme != "http" && scheme != "https" || uri.host.isNullOrBlank()) {
            error("The server URL must start with http:// or https:// and include a valid host.")
        }
        return clean
    }

    /**
     * Numbers become whole-number strings through toLong, so 12 and 12.0 both give "12". Strings
     * go through cleanString, and any other value, including JSON null and booleans, gives null.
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
                // Blank text and "null" or "false" give no backdrop.
                val cleaned = cleanString(value) ?: return null
                if (cleaned.startsWith("[")) {
                    // A string like ["u1","u2"] yields its first element. Text that fails to parse
                    // as an array is kept as is, and "[]" parses but gives null.
                    runCatching { cleanString(JSONArray(cleaned).optString(0)) }.getOrDefault(cleaned)
                } else {
                    cleaned
                }
            }
            else -> null
        }

    /**
     * Numbers are truncated, so 2.9 gives 2. Strings must be plain integers, so "2.0" gives null.
     */
    private fun readInt(json: JSONObject, key: String): Int? =
        when (val value = json.opt(key)) {
            is Number -> value.toInt()
            is String -> value.trim().toIntOrNull()
            else -> null
        }

    /**
     * In array form each entry is keyed by season_number, falling back to id. In object form the
     * key itself is used if numeric, falling back to season_number. A later duplicate replaces an
     * earlier one, and any other value gives an empty map.
     */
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
                    val number = key.toIntOrNull() ?: readInt(season, "season_number") ?: continue
                    put(number, season)
                }
            }
        }
    }

    // Episodes are grouped by season either as an object keyed by season number or as a flat array.
    private fun parseEpisodeGroups(value: Any?): Map<Int, List<JSONObject>> {
        // Keeps seasons in first-seen order, though getSeriesDetails sorts the numbers itself.
        val result = LinkedHashMap<Int, MutableList<JSONObject>>()
        when (value) {
            is JSONObject -> {
                val keys = value.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // Keys that are not integers, and values that are not arrays, are skipped.
                    val seasonNumber = key.toIntOrNull() ?: continue
                    val episodes = value.optJSONArray(key) ?: continue
                    // getOrPut merges groups whose keys parse to the same number, such as "01" and
                    // "1".
                    val target = result.getOrPut(seasonNumber) { mutableListOf() }
                    for (index in 0 until episodes.length()) {
                        episodes.optJSONObject(index)?.let(target::add)
                    }
                }
            }
            is JSONArray -> for (index in 0 until value.length()) {
                val episode = value.optJSONObject(index) ?: continue
                // Entries in a flat array without a season field are dropped.
                val seasonNumber = readInt(episode, "season") ?: continue
                result.getOrPut(seasonNumber) { mutableListOf() }.add(episode)
            }
        }
        return result
    }

    // Providers send "null" or "false" in place of missing text.
    private fun cleanString(value: String?): String? {
        // Trims the value. Whitespace-only text, and "null" or "false" in any case such as " NULL
        // " or "False", gives null.
        val cleaned = value?.trim()?.takeIf { it.isNotBlank() } ?: return null
        return if (!cleaned.equals("null", ignoreCase = true) && !cleaned.equals("false", ignoreCase = true)) cleaned else null
    }

    /**
     * Returns the first candidate that is neither null nor blank, unchanged and untrimmed, or null
     * when every candidate is blank.
     */
    private fun firstNonBlank(vararg values: String?): String? =
        values.firstOrNull { !it.isNullOrBlank() }

    /**
     * URLEncoder produces form encoding, with spaces as "+". A literal "+" is already encoded as
     * %2B, so the replace only rewrites spaces, for example "a+b c" becomes "a%2Bb%20c".
     */
    private fun encode(value: String): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20")

    // A slash is encoded as %2F, so it stays part of a single path segment.
    private fun urlPathSegment(value: String): String =
        encode(value)

    /**
     * action is always first. category_id is added only when non-blank, so null or "" requests the
     * whole catalogue.
     */
    private fun actionParameters(action: String, categoryId: String?): Map<String, String> = buildMap {
        put("action", action)
        if (!categoryId.isNullOrBlank()) put("category_id", categoryId)
    }
}
