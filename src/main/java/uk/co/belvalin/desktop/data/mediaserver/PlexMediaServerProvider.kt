/*
 * Adapts a Plex server's HTTP API to the MediaServerProvider contract. Each read method builds a
 * path and query, runs it through executeContainerGet on the IO dispatcher, flattens the reply
 * with collectMetadata and maps the entries into the shared model types, with runCatching turning
 * any exception into a failed Result. Sections, collections and playlists are handed out as
 * "plex:<kind>:<key>" ids, and later calls strip them back to the raw key with
 * substringAfterLast(':'). All traffic shares one OkHttpClient and is addressed through serverUrl,
 * which may rewrite private-address direct hostnames before query parameters are added. Playback
 * resolution prefers the item's direct file part and keeps a transcode URL as fallback, while
 * progress and watched reports are queued without waiting and never surface errors.
 */
package uk.co.belvalin.desktop.data.mediaserver

import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

object PlexMediaServerProvider : MediaServerProvider {
    override val type: MediaServerProviderType = MediaServerProviderType.PLEX
    override val capabilities: MediaServerCapabilities = MediaServerCapabilities(
        collections = true,
        recentlyAdded = true,
        playlists = true
    )

    /**
     * Sent as the product name in request headers, in transcode queries and in token-bearing URLs
     * from appendToken.
     */
    private const val PRODUCT_NAME = "BelvaLin"
    /**
     * Sent as the identifier parameter on both the progress and the scrobble calls.
     */
    private const val LIBRARY_IDENTIFIER = "com.plexapp.plugins.library"

    /**
     * One client serves blocking calls from executeGet and queued calls from enqueueIgnoringBody.
     * These timeouts apply to both.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(18, TimeUnit.SECONDS)
        .build()

    /**
     * Any failure becomes false instead of an exception, whether an incomplete session, an HTTP
     * error or unparsable JSON. The session passes if the identity reply names either a machine
     * identifier or a friendly name.
     */
    override suspend fun validateSession(session: MediaServerSession): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            requirePlexSession(session)
            val root = executeContainerGet(session, "/identity")
            root.optString("machineIdentifier").isNotBlank() || root.optString("friendlyName").isNotBlank()
        }.getOrDefault(false)
    }

    /**
     * Always fails without a network call, so callers must obtain a Plex session some other way.
     */
    override suspend fun authenticate(
        serverUrl: String,
        username: String,
        password: String,
        deviceId: String
    ): Result<MediaServerSession> {
        // Plex does not use username/password here; it authenticates through Plex Link instead.
        return Result.failure(IllegalStateException(
            "Plex uses Plex Link authentication. Choose Plex and use the link code shown by BelvaLin."
        ))
    }

    override suspend fun getContinueWatching(
        session: MediaServerSession,
        limit: Int
    ): Result<List<MediaServerResumeItem>> = withContext(Dispatchers.IO) {
        runCatching {
            // A non-positive limit throws IllegalArgumentException inside runCatching, so the
            // caller gets a failed Result rather than an exception.
            require(limit > 0) { "Continue Watching row limit must be greater than zero." }
            val root = executeContainerGet(
                session = session,
                path = "/hubs/continueWatching",
                query = mapOf("includeExternalMedia" to "0"),
                containerSize = limit
            )
            // collectMetadata may merge several hubs. Items that parseResumeItem rejects, such as
            // those with no progress or no duration, are skipped, and take(limit) caps the merged
            // list.
            val metadata = collectMetadata(root)
            buildList {
                for (index in 0 until metadata.length()) {
                    val item = metadata.optJSONObject(index)?.let { parseResumeItem(it) } ?: continue
                    add(item)
                }
            }.take(limit)
        }
    }

    /**
     * Needs one request for the section list plus one more per section, so the cost grows with the
     * number of sections.
     */
    override suspend fun getCollections(
        session: MediaServerSession
    ): Result<List<MediaServerCollection>> = withContext(Dispatchers.IO) {
        runCatching {
            val root = executeContainerGet(
                session = session,
                path = "/library/sections",
                containerSize = 500
            )
            // A reply with no Directory array yields an empty list rather than a failure.
            val directories = root.optJSONArray("Directory") ?: return@runCatching emptyList()
            buildList(directories.length()) {
                for (index in 0 until directories.length()) {
                    val section = directories.optJSONObject(index) ?: continue
                    val sectionKey = section.optString("key").trim()
                    if (sectionKey.isBlank()) continue
                    // Plex lists a section's collections under the section; the section itself is
                    // not a collection.
                    val collections = collectMetadata(executeContainerGet(session, "/library/sections/$sectionKey/collections"))
                    // The per-section requests run one after another, and a single failure makes
                    // runCatching fail the whole call rather than return a partial list.
                    for (collectionIndex in 0 until collections.length()) {
                        val collection = collections.optJSONObject(collectionIndex) ?: continue
                        val collectionKey = ratingKey(collection)
                        if (collectionKey.isBlank()) continue
                        // The id keeps only the collection key after its prefix, which
                        // getCollectionItems later recovers by splitting on the last colon.
                        add(MediaServerCollection(
                            id = "plex:collection:$collectionKey",
                            name = collection.optString("title").trim().ifBlank { "Collection" },
                            primaryImageTag = nullableString(collection, "thumb"),
                            backdropImageTag = nullableString(collection, "art"),
                            childCount = positiveInt(collection, "childCount"),
                            sourceLibraryId = "plex:section:$sectionKey"
                        ))
                    }
                }
            }
        }
    }

    /**
     * Keeps only sections typed movie or show and skips blank keys. Other section types are
     * dropped by the continue after the type mapping.
     */
    override suspend fun getLibraries(
        session: MediaServerSession
    ): Result<List<MediaServerLibrary>> = withContext(Dispatchers.IO) {
        runCatching {
            val root = executeContainerGet(
                session = session,
                path = "/library/sections",
                containerSize = 500
            )
            val directories = root.optJSONArray("Directory") ?: return@runCatching emptyList()
            buildList(directories.length()) {
                for (index in 0 until directories.length()) {
                    val section = directories.optJSONObject(index) ?: continue
                    val sectionKey = section.optString("key").trim()
                    if (sectionKey.isBlank()) continue
                    val sectionType = when (section.optString("type").trim().lowercase(Locale.ROOT)) {
                        "movie" -> MediaServerLibraryType.MOVIES
                        "show" -> MediaServerLibraryType.TV_SHOWS
                        else -> null
                    } ?: continue
                    val sectionTitle = section.optString("title").trim().ifBlank { "Library" }
                    val itemCount = section.optInt("size", 0).takeIf { it > 0 }
                        ?: section.optInt("count", 0).takeIf { it > 0 }
                        ?: section.optInt("leafCount", 0).takeIf { it > 0 }
                    add(MediaServerLibrary(
                        id = "plex:section:$sectionKey",
                        name = sectionTitle,
                        type = sectionType,
                        primaryImageTag = null,
                        collectionType = section.optString("agent").trim().ifBlank { section.optString("type").trim() }
                    ))
                }
            }.sortedBy { library ->
                when (library.type) {
                    // sortedBy is stable, so movie sections come first and each group keeps the
                    // order the server returned.
                    MediaServerLibraryType.MOVIES -> 0
                    else -> 1
                }
            }
        }
    }

    /**
     * The library id is reduced to the text after its last colon, so "plex:section:7" requests
     * section 7. An id ending in a colon fails the require check.
     */
    override suspend fun getLibraryItems(
        session: MediaServerSession,
        library: MediaServerLibrary
    ): Result<List<MediaServerMediaItem>> = withContext(Dispatchers.IO) {
        runCatching {
            val sectionKey = library.id.substringAfterLast(':')
            require(sectionKey.isNotBlank()) { "Plex library identifier is missing." }

            val root = executeContainerGet(
                session = session,
                path = "/library/sections/$sectionKey/all",
                query = mapOf("includeGuids" to "1")
            )
            parseMediaItems(collectMetadata(root))
        }
    }

    /**
     * Uses the same colon-splitting scheme as getLibraryItems, so it only works with ids shaped
     * like those built in getCollections.
     */
    override suspend fun getCollectionItems(
        session: MediaServerSession,
        collection: MediaServerCollection
    ): Result<List<MediaServerMediaItem>> = withContext(Dispatchers.IO) {
        runCatching {
            val collectionId = collection.id.substringAfterLast(':')
            require(collectionId.isNotBlank()) { "Plex collection identifier is missing." }

            val root = executeContainerGet(
                session = session,
                path = "/library/collections/$collectionId/children",
                query = mapOf("includeGuids" to "1")
            )
            parseMediaItems(collectMetadata(root))
        }
    }

    /**
     * Only playlists whose playlistType is exactly "video" are kept. Entries without a usable
     * rating key are also skipped.
     */
    override suspend fun getPlaylists(
        session: MediaServerSession
    ): Result<List<MediaServerPlaylist>> = withContext(Dispatchers.IO) {
        runCatching {
            val root = executeContainerGet(session, "/playlists", containerSize = 500)
            val metadata = collectMetadata(root)
            buildList {
                for (index in 0 until metadata.length()) {
                    val playlist = metadata.optJSONObject(index) ?: continue
                    val id = ratingKey(playlist)
                    if (id.isBlank() || playlist.optString("playlistType") != "video") continue
                    add(MediaServerPlaylist(
                        id = "plex:playlist:$id",
                        name = playlist.optString("title").trim().ifBlank { "Playlist" },
                        primaryImageTag = null,
                        backdropImageTag = null,
                        childCount = positiveInt(playlist, "leafCount")
                    ))
                }
            }
        }
    }

    /**
     * The container-size header asks for 500 entries, and take(500) caps the parsed list in case
     * the reply holds more.
     */
    override suspend fun getPlaylistItems(
        session: MediaServerSession,
        playlist: MediaServerPlaylist
    ): Result<List<MediaServerMediaItem>> = withContext(Dispatchers.IO) {
        runCatching {
            val playlistId = playlist.id.substringAfterLast(':')
            require(playlistId.isNotBlank()) { "Plex playlist identifier is missing." }
            val root = executeContainerGet(
                session = session,
                path = "/playlists/$playlistId/items",
                query = mapOf("includeGuids" to "1"),
                containerSize = 500
            )
            parseMediaItems(collectMetadata(root)).take(500)
        }
    }

    /**
     * The series id may carry a prefix or be a bare key, because only the text after the last
     * colon is used.
     */
    override suspend fun getSeasons(
        session: MediaServerSession,
        seriesId: String
    ): Result<List<MediaServerSeason>> = withContext(Dispatchers.IO) {
        runCatching {
            val showKey = seriesId.substringAfterLast(':')
            require(showKey.isNotBlank()) { "Plex series identifier is missing." }
            val root = executeContainerGet(session, "/library/metadata/$showKey/children", containerSize = 500)
            val metadata = collectMetadata(root)
            // Entries whose index is missing or zero keep indexNumber 0 here and are dropped by
            // the filter after the list is built.
            buildList {
                for (index in 0 until metadata.length()) {
                    val season = metadata.optJSONObject(index) ?: continue
                    // Season ids are raw rating keys with no "plex:" prefix, unlike library,
                    // collection and playlist ids.
                    val id = ratingKey(season)
                    if (id.isBlank()) continue
                    add(MediaServerSeason(
                        id = id,
                        indexNumber = season.optInt("index", 0),
                        primaryImageTag = null,
                        name = season.optString("title").trim().ifBlank { "Season" }
                    ))
                }
            }.filter { it.indexNumber > 0 }
        }
    }

    /**
     * Only the season id reaches fetchEpisodes, and the series id is ignored.
     */
    override suspend fun getEpisodes(
        session: MediaServerSession,
        @Suppress("UNUSED_PARAMETER") seriesId: String,
        seasonId: String
    ): Result<List<MediaServerEpisode>> = withContext(Dispatchers.IO) { fetchEpisodes(session, seasonId) }

    override suspend fun getRecentlyAdded(
        session: MediaServerSession,
        limit: Int
    ): Result<List<MediaServerMediaItem>> = withContext(Dispatchers.IO) {
        runCatching {
            // A non-positive limit is rejected before any request. The limit is used both as the
            // container size and as the final take.
            require(limit > 0) { "Recently Added limit must be greater than zero." }
            val root = executeContainerGet(
                session = session,
                path = "/hubs/home/recentlyAdded",
                query = mapOf("includeMeta" to "1"),
                containerSize = limit
            )
            parseMediaItems(collectMetadata(root))
                .take(limit)
        }
    }

    /**
     * The query is trimmed before the length check, so "  a " is rejected. The request asks for 12
     * results, and at most 10 parsed items are returned.
     */
    override suspend fun search(
        session: MediaServerSession,
        query: String
    ): Result<List<MediaServerMediaItem>> = withContext(Dispatchers.IO) {
        runCatching {
            val searchTerm = query.trim()
            require(searchTerm.length >= 2) { "Type at least two characters to search." }
            val root = executeContainerGet(
                session = session,
                path = "/hubs/search",
                query = mapOf("query" to searchTerm, "limit" to "12"),
                containerSize = 12
            )
            parseMediaItems(collectMetadata(root))
                .take(10)
        }
    }

    override fun buildImageUrl(
        session: MediaServerSession,
        itemId: String,
        imageType: String,
        imageTag: String?,
        maxWidth: Int,
        @Suppress("UNUSED_PARAMETER") quality: Int
    ): String? {
        requirePlexSession(session)
        // A non-blank tag wins as the image path. Otherwise the path is chosen by image type:
        // "Backdrop" in any letter case selects art, and every other type selects thumb.
        val imagePath = imageTag?.trim()?.takeIf(String::isNotBlank)
            ?: if (imageType.equals("Backdrop", ignoreCase = true)) {
                "/library/metadata/$itemId/art"
            } else {
                "/library/metadata/$itemId/thumb"
            }

        val rawImageUrl = if (imagePath.startsWith("http://", ignoreCase = true) ||
            imagePath.startsWith("https://", ignoreCase = true)
        ) {
            // Absolute URLs pointing anywhere other than the session's host and port are returned
            // exactly as given, without the token.
            if (!isSessionServerUrl(imagePath, session)) return imagePath
            imagePath
        } else {
            // A relative tag such as "/library/metadata/5/thumb" is joined to the server URL with
            // exactly one slash between them.
            session.serverUrl.trimEnd('/') + "/" + imagePath.trimStart('/')
        }
        return appendToken(rawImageUrl, session)
    }

    /**
     * Reads only the first Metadata entry, its first Media and that media's first Part. Every
     * later lookup tolerates each of these being absent.
     */
    override suspend fun resolvePlaybackSource(
        session: MediaServerSession,
        itemId: String,
        requestedPlaySessionId: String
    ): Result<MediaServerPlaybackSource> = withContext(Dispatchers.IO) {
        runCatching {
            requirePlexSession(session)
            val metadata = executeContainerGet(
                session = session,
                path = "/library/metadata/$itemId",
                query = mapOf("includeMedia" to "1"),
            )
            val item = metadata.optJSONArray("Metadata")?.optJSONObject(0)
            val media = item?.optJSONArray("Media")?.optJSONObject(0)
            val part = media?.optJSONArray("Part")?.optJSONObject(0)
            val directPartKey = part?.optString("key")?.trim().orEmpty()

            val videoStream = findVideoStream(part)
            // Media-level values are preferred over stream-level ones, and firstNonBlank skips
            // blank strings before the fallback is tried.
            val videoCodec = firstNonBlank(
                media?.optString("videoCodec"),
                videoStream?.optString("codec"),
            )?.trim()?.lowercase()
            val container = firstNonBlank(
                media?.optString("container"),
                part?.optString("container"),
            )?.trim()?.lowercase()
            val videoWidth = positiveInt(media, "width") ?: positiveInt(videoStream, "width")
            val videoHeight = positiveInt(media, "height") ?: positiveInt(videoStream, "height")
            val videoFrameRate = positiveDouble(videoStream, "frameRate")
                ?: plexFrameRate(media?.optString("videoFrameRate"))
            val videoBitDepth = positiveInt(videoStream, "bitDepth") ?: positiveInt(media, "videoBitDepth")
            // Dolby Vision streams are reported under their own capability codec
            val dolbyVisionPresent = positiveInt(videoStream, "DOVIProfile") != null ||
                videoStream?.optBoolean("DOVIPresent", false) == true
            // When the stream reports a profile or a presence flag for that capability, the
            // summary shows that codec label in place of the plain video codec.
            val capabilityCodec = if (dolbyVisionPresent) "dolbyvision" else videoCodec

            // For example, codec hevc, container mkv and 3840 by 2160 give "HEVC • MKV •
            // 3840x2160". Missing pieces are left out, and the fixed fallback text is used only
            // when all three are missing.
            val summary = listOfNotNull(
                capabilityCodec?.uppercase(),
                container?.uppercase(),
                videoWidth?.let { width -> videoHeight?.let { height -> "${width}x$height" } },
            ).joinToString(" • ").ifBlank { "Windows mpv" }
            // The source id prefers the part id, then the media id, and finally the item id
            // itself.
            val sourceId = part?.opt("id")?.toString()?.takeIf { it.isNotBlank() }
                ?: media?.opt("id")?.toString()?.takeIf { it.isNotBlank() }
                ?: itemId
            // The fallback always forces a video transcode by passing true, so directStream and
            // directStreamAudio are both 0.
            val transcodeFallbackUrl = buildUniversalTranscodeUrl(
                session,
                itemId,
                requestedPlaySessionId,
                true,
            )

            // A direct part key is turned into a full URL in the same way buildImageUrl does it.
            // Unlike image URLs, absolute keys always get the token appended, whatever their host.
            if (directPartKey.isNotBlank()) {
                val url = when {
                    directPartKey.startsWith("http://", ignoreCase = true) ||
                        directPartKey.startsWith("https://", ignoreCase = true) ->
                        appendToken(directPartKey, session)
                    else -> appendToken("${session.serverUrl.trimEnd('/')}/${directPartKey.trimStart('/')}", session)
                }
                MediaServerPlaybackSource(
                    url = url,
                    playSessionId = requestedPlaySessionId,
                    mediaSourceId = sourceId,
                    playMethod = "DirectPlay",
                    playbackDecision = "$summary • Direct Play",
                    fallbackUrl = transcodeFallbackUrl,
                    fallbackPlayMethod = "Transcode",
                )
            } else {
                // Without a part key, the forced-transcode URL becomes the primary source and no
                // further fallback is offered.
                MediaServerPlaybackSource(
                    url = transcodeFallbackUrl,
                    playSessionId = requestedPlaySessionId,
                    mediaSourceId = sourceId,
                    playMethod = "Transcode",
                    playbackDecision = "$summary • Plex video transcode",
                )
            }
        }
    }

    /**
     * Passes false for forceVideoTranscode, so this URL allows direct streaming of video and
     * audio, whereas the fallback from resolvePlaybackSource forbids it.
     */
    override fun buildDirectStreamUrl(
        session: MediaServerSession,
        itemId: String,
        playSessionId: String
    ): String {
        return buildUniversalTranscodeUrl(session, itemId, playSessionId, false)
    }

    /**
     * Non-object entries, and entries that parseMediaItem rejects, are skipped, so the output can
     * be shorter than the input array.
     */
    internal fun parseMediaItems(metadata: JSONArray): List<MediaServerMediaItem> = buildList {
        for (index in 0 until metadata.length()) {
            val json = metadata.optJSONObject(index) ?: continue
            val item = parseMediaItem(json) ?: continue
            add(item)
        }
    }

    private fun parseMediaItem(json: JSONObject): MediaServerMediaItem? {
        val id = ratingKey(json)
        if (id.isBlank()) return null
        // Episodes, clips and videos all map to VIDEO. Any other type, such as season, makes the
        // item disappear from the list.
        val kind = when (json.optString("type").trim().lowercase(Locale.ROOT)) {
            "episode", "clip", "video" -> MediaServerMediaKind.VIDEO
            "show" -> MediaServerMediaKind.SERIES
            "movie" -> MediaServerMediaKind.MOVIE
            else -> return null
        }
        // Year, rating and dates are kept only when positive. A missing rating reads as NaN and
        // becomes null. The view offset in milliseconds is clamped at zero and multiplied by
        // 10,000 into ticks, so 90,000 ms becomes 900,000,000.
        return MediaServerMediaItem(
            id,
            json.optString("title").trim().ifBlank { "Untitled" },
            kind,
            nullableString(json, "summary"),
            json.optInt("year", 0).takeIf { it > 0 },
            json.optDouble("rating", Double.NaN).takeIf { !it.isNaN() && it > 0.0 },
            durationTicks(json),
            firstNonBlank(json.optString("thumb"), json.optString("grandparentThumb")),
            nullableString(json, "art"),
            json.optInt("viewCount", 0) > 0,
            json.optLong("viewOffset", 0L).coerceAtLeast(0L) * 10_000L,
            false,
            parseTags(json.optJSONArray("Genre")),
            nullableString(json, "grandparentTitle"),
            seasonNumber = json.optInt("parentIndex", 0).takeIf { it > 0 },
            episodeNumber = json.optInt("index", 0).takeIf { it > 0 },
            dateAddedEpochSeconds = json.optLong("addedAt", 0L).takeIf { it > 0L }
        )
    }

    /**
     * The type string defaults to "Video" for anything that is neither an episode nor a movie, so
     * unlike parseMediaItem it never rejects an item by type.
     */
    private fun parseResumeItem(json: JSONObject): MediaServerResumeItem? {
        val id = ratingKey(json)
        if (id.isBlank()) return null
        val type = when (json.optString("type").trim().lowercase(Locale.ROOT)) {
            "episode" -> "Episode"
            "movie" -> "Movie"
            else -> "Video"
        }
        val viewOffset = json.optLong("viewOffset", 0L).coerceAtLeast(0L)
        val duration = json.optLong("duration", 0L).coerceAtLeast(0L)
        // Both the offset and the duration must be positive. This excludes unstarted items and
        // avoids a resume bar over a zero-length runtime.
        if (viewOffset <= 0L || duration <= 0L) return null
        return MediaServerResumeItem(
            id,
            json.optString("title").trim().ifBlank { "Untitled" },
            type,
            nullableString(json, "grandparentTitle"),
            seasonNumber = json.optInt("parentIndex", 0).takeIf { it > 0 },
            episodeNumber = json.optInt("index", 0).takeIf { it > 0 },
            imageType = "Primary",
            imageTag = firstNonBlank(json.optString("thumb"), json.optString("grandparentThumb")),
            backdropImageTag = nullableString(json, "art"),
            playbackPositionTicks = viewOffset * 10_000L,
            runTimeTicks = duration * 10_000L
        )
    }

    // Plex returns items either directly under "Metadata" or grouped in "Hub" entries.
    internal fun collectMetadata(container: JSONObject): JSONArray {
        // A top-level Metadata array is returned as it is, even when Hub entries are also present.
        // If there is neither, the result is a new empty array.
        val direct = container.optJSONArray("Metadata")
        if (direct != null) return direct
        val combined = JSONArray()
        val hubs = container.optJSONArray("Hub") ?: return combined
        for (hubIndex in 0 until hubs.length()) {
            val hub = hubs.optJSONObject(hubIndex) ?: continue
            val metadata = hub.optJSONArray("Metadata") ?: continue
            for (itemIndex in 0 until metadata.length()) {
                val item = metadata.optJSONObject(itemIndex) ?: continue
                combined.put(item)
            }
        }
        return combined
    }

    // streamType 1 marks a video stream.
    private fun findVideoStream(part: JSONObject?): JSONObject? {
        // Only the first stream with streamType 1 is returned, even when a part carries several
        // video streams.
        val streams = part?.optJSONArray("Stream") ?: return null
        for (index in 0 until streams.length()) {
            val stream = streams.optJSONObject(index) ?: continue
            if (stream.optInt("streamType", 0) == 1) return stream
        }
        return null
    }

    /**
     * A null object, a missing key or a non-positive value all give null, which lets callers chain
     * fallbacks with the elvis operator.
     */
    private fun positiveInt(json: JSONObject?, key: String): Int? =
        json?.optInt(key, 0)?.takeIf { it > 0 }

    private fun positiveDouble(json: JSONObject?, key: String): Double? =
        json?.optDouble(key, 0.0)?.takeIf { it > 0.0 }

    /**
     * Input is trimmed and lowercased. Known labels map directly; otherwise "fps" and every "p"
     * are removed before parsing, so "23.976p" gives 23.976 and a label with letters left over
     * gives null.
     */
    private fun plexFrameRate(value: String?): Double? {
        val cleaned = value?.trim()?.lowercase(Locale.ROOT) ?: ""
        if (cleaned.isBlank()) return null
        return when (cleaned) {
            "24p" -> 24.0
            "25p" -> 25.0
            "30p" -> 30.0
            "50p" -> 50.0
            "60p" -> 60.0
            else -> cleaned.replace("fps", "").replace("p", "").trim().toDoubleOrNull()?.takeIf { it > 0.0 }
        }
    }

    // Plex durations are milliseconds; ticks are 100-nanosecond units.
    internal fun durationTicks(json: JSONObject): Long? =
        json.optLong("duration", 0L).takeIf { it > 0L }?.let { it * 10_000L }

    /**
     * Prefers ratingKey, converted to text if it is numeric. Otherwise it takes the last path
     * segment of key without its query, so "/library/metadata/42" yields "42". When neither is
     * usable, the result is an empty string, which callers treat as "skip this entry".
     */
    internal fun ratingKey(json: JSONObject): String {
        return firstNonBlank(
            json.opt("ratingKey")?.toString(),
            json.optString("key").substringAfterLast('/').substringBefore('?')
        ) ?: ""
    }

    /**
     * Reads the tag field from each object and drops non-objects and blank tags.
     */
    private fun parseTags(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val tag = array.optJSONObject(index)?.optString("tag")?.trim()?.takeIf { it.isNotBlank() } ?: continue
                add(tag)
            }
        }
    }

    /**
     * Start, progress and stop all send the same progress call. The play session id and the paused
     * flag do not change what is sent.
     */
    override fun reportPlaybackStart(
        session: MediaServerSession,
        item: MediaServerPlaybackItem,
        @Suppress("UNUSED_PARAMETER") playSessionId: String,
        positionMs: Long
    ) {
        postProgressAsync(session, item.id, positionMs)
    }

    override fun reportPlaybackProgress(
        session: MediaServerSession,
        item: MediaServerPlaybackItem,
        @Suppress("UNUSED_PARAMETER") playSessionId: String,
        positionMs: Long,
        @Suppress("UNUSED_PARAMETER") paused: Boolean
    ) {
        postProgressAsync(session, item.id, positionMs)
    }

    override fun reportPlaybackStopped(
        session: MediaServerSession,
        item: MediaServerPlaybackItem,
        @Suppress("UNUSED_PARAMETER") playSessionId: String,
        positionMs: Long,
        failed: Boolean
    ) {
        postProgressAsync(session, item.id, positionMs)
        // Failed playback never marks an item watched. Progress and scrobble are queued as
        // separate calls, and nothing here orders their arrival at the server.
        if (!failed && shouldMarkWatched(item, positionMs)) {
            postScrobbleAsync(session, item.id)
        }
    }

    /**
     * The threshold is the smaller of 90% of the duration and the duration minus two minutes. For
     * 7,200,000 ms it is 6,480,000 (90%). For 600,000 ms it is 480,000 (two minutes left). For
     * 60,000 ms it is 0, so any stop position counts. A missing or non-positive duration never
     * counts.
     */
    private fun shouldMarkWatched(item: MediaServerPlaybackItem, positionMs: Long): Boolean {
        val durationMs = item.durationMs ?: return false
        if (durationMs <= 0) return false
        val watchedThreshold = minOf(
            (durationMs * 0.90).toLong(),
            (durationMs - 120_000L).coerceAtLeast(0L)
        )
        return positionMs >= watchedThreshold
    }

    /**
     * Skips requirePlexSession. Any exception while building the URL or the request is swallowed
     * by runCatching, so nothing is queued and the caller is not told.
     */
    private fun postProgressAsync(
        session: MediaServerSession,
        itemId: String,
        positionMs: Long
    ) {
        runCatching {
            val url = serverUrl(
                session = session,
                path = "/:/progress",
                query = mapOf(
                    "key" to itemId,
                    "time" to positionMs.coerceAtLeast(0L).toString(),
                    "identifier" to LIBRARY_IDENTIFIER
                )
            )
            val request = authenticatedRequestBuilder(session, url).get().build()
            enqueueIgnoringBody(request)
        }
    }

    private fun postScrobbleAsync(session: MediaServerSession, itemId: String) {
        runCatching {
            val url = serverUrl(
                session = session,
                path = "/:/scrobble",
                query = mapOf("key" to itemId, "identifier" to LIBRARY_IDENTIFIER)
            )
            val request = authenticatedRequestBuilder(session, url).get().build()
            enqueueIgnoringBody(request)
        }
    }

    /**
     * The body is never read, but the response is closed to release its connection. Network
     * failures are dropped silently.
     */
    private fun enqueueIgnoringBody(request: Request) {
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = Unit

            override fun onResponse(call: Call, response: Response) {
                response.close()
            }
        })
    }

    /**
     * Authentication and client identity travel as query parameters because callers receive only a
     * URL string, with no headers attached.
     */
    private fun buildUniversalTranscodeUrl(
        session: MediaServerSession,
        itemId: String,
        playSessionId: String,
        forceVideoTranscode: Boolean
    ): String {
        requirePlexSession(session)
        return serverUrl(
            session = session,
            path = "/video/:/transcode/universal/start.m3u8",
            query = mapOf(
                "path" to "/library/metadata/$itemId",
                "mediaIndex" to "0",
                "partIndex" to "0",
                "protocol" to "hls",
                "offset" to "0",
                "location" to "lan",
                "directPlay" to "0",
                "directStream" to if (forceVideoTranscode) "0" else "1",
                "directStreamAudio" to if (forceVideoTranscode) "0" else "1",
                "fastSeek" to "1",
                "autoAdjustQuality" to "0",
                "videoQuality" to "100",
                "videoResolution" to "1920x1080",
                "maxVideoBitrate" to "12000",
                "videoBitrate" to "12000",
                "mediaBufferSize" to "40000",
                "subtitleSize" to "100",
                "audioBoost" to "100",
                "includeCodecs" to "1",
                "session" to playSessionId,
                "X-Plex-Product" to PRODUCT_NAME,
                "X-Plex-Version" to "0.2.0-beta",
                "X-Plex-Platform" to "Windows",
                "X-Plex-Device" to "PC",
                "X-Plex-Model" to "BelvaLin",
                "X-Plex-Client-Identifier" to session.deviceId,
                "X-Plex-Token" to session.accessToken
            )
        )
    }

    /**
     * Unwraps the MediaContainer object when it is present and otherwise returns the root object.
     * Text that is not a JSON object makes the JSONObject constructor throw, and the calling
     * runCatching catches it.
     */
    internal fun executeContainerGet(
        session: MediaServerSession,
        path: String,
        query: Map<String, String> = emptyMap(),
        containerSize: Int? = null
    ): JSONObject {
        val body = executeGet(session, path, query, containerSize)
        val root = JSONObject(body)
        return root.optJSONObject("MediaContainer") ?: root
    }

    internal fun executeGet(
        session: MediaServerSession,
        path: String,
        query: Map<String, String> = emptyMap(),
        containerSize: Int? = null
    ): String {
        requirePlexSession(session)
        val requestBuilder = authenticatedRequestBuilder(session, serverUrl(session, path, query)).get()
        // The paging headers always start at 0, so only the first page of up to containerSize
        // entries is requested.
        if (containerSize != null) {
            requestBuilder
                .header("X-Plex-Container-Start", "0")
                .header("X-Plex-Container-Size", containerSize.toString())
        }
        // A blocking call, so it must run off the main thread. The suspend callers ensure this by
        // switching to Dispatchers.IO first.
        httpClient.newCall(requestBuilder.build()).execute().use { response ->
            val responseBody = response.body.string()
            if (!response.isSuccessful) {
                // The error message includes at most the first 180 characters of the body, and it
                // omits the colon part entirely when the body is blank.
                val detail = responseBody.takeIf(String::isNotBlank)?.let { ": ${it.take(180)}" }.orEmpty()
                throw IOException("Plex returned HTTP ${response.code}$detail")
            }
            // A blank successful body becomes "{}", so executeContainerGet returns an empty object
            // rather than failing to parse.
            return responseBody
                .takeIf(String::isNotBlank)
                ?: "{}"
        }
    }

    /**
     * The Accept header asks for JSON because every parser here expects org.json objects.
     */
    private fun authenticatedRequestBuilder(
        session: MediaServerSession,
        url: String
    ): Request.Builder {
        return Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("X-Plex-Token", session.accessToken)
            .header("X-Plex-Client-Identifier", session.deviceId)
            .header("X-Plex-Product", PRODUCT_NAME)
            .header("X-Plex-Version", "0.2.0-beta")
            .header("X-Plex-Platform", "Windows")
            .header("X-Plex-Device", "PC")
            .header("X-Plex-Pms-Api-Version", "1.0.0")
    }

    /**
     * toHttpUrl throws IllegalArgumentException for a malformed server URL. addQueryParameter
     * encodes each name and value, so search terms and paths can be passed raw.
     */
    private fun serverUrl(
        session: MediaServerSession,
        path: String,
        query: Map<String, String> = emptyMap()
    ): String {
        val serverBaseUrl = normaliseLocalPlexUrl(session.serverUrl.trimEnd('/'))
        val baseUrl = "$serverBaseUrl/${path.trimStart('/')}"
        val url = baseUrl.toHttpUrl()
            .newBuilder()
            .apply {
                query.forEach { (name, value) -> addQueryParameter(name, value) }
            }
        return url.build().toString()
    }

    // Rewrites https://a-b-c-d.<id>.plex.direct addresses that encode a private IPv4 address
    // to a plain http URL on that address.
    private fun normaliseLocalPlexUrl(rawUrl: String): String {
        // Anything unparsable, anything not https, or any host outside the Plex direct domain is
        // returned unchanged. A rewrite keeps the port and path and changes only the scheme and
        // host.
        val parsed = runCatching { rawUrl.toHttpUrl() }.getOrNull() ?: return rawUrl
        if (!parsed.scheme.equals("https", ignoreCase = true) ||
            !parsed.host.endsWith(".plex.direct", ignoreCase = true)
        ) {
            return rawUrl
        }
        val firstLabel = parsed.host.substringBefore('.')
        val octets = firstLabel.split('-').mapNotNull { it.toIntOrNull() }
        // The first host label must split on dashes into exactly four numbers, each from 0 to 255,
        // that form a private address. Public addresses keep their original hostname.
        if (octets.size == 4 && !octets.any { it !in 0..255 } && isPrivateIpv4(octets)) {
            val privateAddress = octets.joinToString(".")
            return parsed.newBuilder().scheme("http").host(privateAddress).build().toString()
        }
        return rawUrl
    }

    /**
     * Accepts the 10.x, 172.16–31.x and 192.168.x ranges. The caller must pass at least two
     * octets.
     */
    private fun isPrivateIpv4(octets: List<Int>): Boolean {
        return octets[0] == 10 ||
            (octets[0] == 172 && octets[1] in 16..31) ||
            (octets[0] == 192 && octets[1] == 168)
    }

    /**
     * Both URLs are normalised first, so a direct hostname and its rewritten private address
     * compare as equal. Only the host (ignoring case) and the port are compared, not the scheme.
     */
    private fun isSessionServerUrl(rawUrl: String, session: MediaServerSession): Boolean {
        val target = runCatching { normaliseLocalPlexUrl(rawUrl).toHttpUrl() }.getOrNull() ?: return false
        val server = runCatching {
            normaliseLocalPlexUrl(session.serverUrl.trimEnd('/')).toHttpUrl()
        }.getOrNull() ?: return false
        return target.host.equals(server.host, ignoreCase = true) && target.port == server.port
    }

    /**
     * Normalises the URL before adding the token, client id and product. An unparsable URL throws
     * from toHttpUrl instead of being returned unchanged.
     */
    private fun appendToken(rawUrl: String, session: MediaServerSession): String {
        return normaliseLocalPlexUrl(rawUrl).toHttpUrl()
            .newBuilder()
            .addQueryParameter("X-Plex-Token", session.accessToken)
            .addQueryParameter("X-Plex-Client-Identifier", session.deviceId)
            .addQueryParameter("X-Plex-Product", PRODUCT_NAME)
            .build()
            .toString()
    }

    /**
     * Both checks throw IllegalArgumentException, and the first one stops sessions for other
     * provider types before anything is sent to this server.
     */
    internal fun requirePlexSession(session: MediaServerSession) {
        require(session.provider == MediaServerProviderType.PLEX) {
            "The supplied Media Server session is not a Plex session."
        }
        require(
            session.serverUrl.isNotBlank() &&
                session.accessToken.isNotBlank() &&
                session.deviceId.isNotBlank()
        ) { "The Plex session is incomplete." }
    }

    /**
     * Returns the trimmed value, so "  x " gives "x". If every value is null or blank, the result
     * is null.
     */
    internal fun firstNonBlank(vararg values: String?): String? =
        values.asSequence().mapNotNull { it?.trim() }.firstOrNull { it.isNotBlank() }

    /**
     * A missing key reads as an empty string, so both absent and whitespace-only values give null.
     */
    internal fun nullableString(json: JSONObject, name: String): String? =
        json.optString(name).trim().takeIf { it.isNotBlank() }

}
