/*
 * Connects the desktop app to a Jellyfin server through its HTTP JSON API. It signs in, checks
 * sessions, and lists libraries, collections, featured rails, seasons and search results. It also
 * builds image and stream URLs and reports playback. Most suspending calls switch to
 * Dispatchers.IO and wrap their work in runCatching, so HTTP and parse failures return as a failed
 * Result; a typical call builds its address with uri, sends it through authenticatedGet, checks
 * the status with requireSuccess, then maps the "Items" array through shared parsers that skip
 * entries without an id or name. The only shared state is the single HttpClient, so authenticate
 * must run first to produce the MediaServerSession (server, token, device id) that every other
 * call takes.
 */
package uk.co.belvalin.desktop.data.mediaserver

import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no per-user state, so one instance serves every session; all user context arrives through
 * the MediaServerSession argument.
 */
object JellyfinMediaServerProvider : MediaServerProvider {

    override val type: MediaServerProviderType = MediaServerProviderType.JELLYFIN

    /**
     * Every one of the four capability flags is switched on for this provider.
     */
    override val capabilities: MediaServerCapabilities =
        MediaServerCapabilities(true, true, true, true)

    /**
     * These three values go into every Authorization header built by authorizationHeader, both
     * before and after sign-in.
     */
    private const val CLIENT_NAME = "BelvaLin"
    private const val DEVICE_NAME = "Windows Desktop"
    private const val CLIENT_VERSION = "0.2.0-beta"

    /**
     * One client is shared by all calls, including the fire-and-forget playback posts. The 15
     * second limit covers connecting only; each request sets its own 15 or 30 second timeout.
     * NORMAL redirects are followed except from https to http.
     */
    private val http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(15))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    // ─── Auth / session ───────────────────────────────────────────────

    override suspend fun authenticate(
        serverUrl: String,
        username: String,
        password: String,
        deviceId: String
    ): Result<MediaServerSession> = withContext(Dispatchers.IO) {
        // The order matters: the address is normalised and probed before the password is sent, so
        // an unreachable or non-Jellyfin address fails with the reachability message rather than
        // an authentication error.
        runCatching {
            val server = normaliseServerUrl(serverUrl)
            checkServer(server)
            val body = JSONObject()
                .put("Username", username)
                .put("Pw", password)
            // No token exists yet, so the header carries only the client and device fields;
            // authorizationHeader leaves out the Token part when it receives null.
            val request = HttpRequest.newBuilder(uri(server, listOf("Users", "AuthenticateByName")))
                .timeout(Duration.ofSeconds(30))
                .header("Accept", "application/json")
                .header("Content-Type", "application/json; charset=utf-8")
                .header("Authorization", authorizationHeader(deviceId, null))
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build()
            val response = send(request)
            requireSuccess(response, "sign in")
            val json = JSONObject(response.body())
            // A response without a User object still parses here, but the user id check below then
            // fails the whole sign-in.
            val user = json.optJSONObject("User")
            // clean turns a missing, blank or literal "null" token into null, so error() throws,
            // and runCatching returns that message as the failure.
            val accessToken = clean(json.optString("AccessToken"))
                ?: error("Jellyfin did not return an access token.")
            val userId = clean(user?.optString("Id"))
                ?: error("Jellyfin did not return a user.")
            // Opening a session costs a second call to System/Info/Public. If that call fails, the
            // normalised address is used as the display name, and the typed username stands in
            // when the server omits Name.
            MediaServerSession(
                provider = type,
                serverUrl = server,
                serverName = loadServerName(server) ?: server,
                userId = userId,
                userName = clean(user?.optString("Name")) ?: username,
                accessToken = accessToken,
                deviceId = deviceId
            )
        }
    }

    override suspend fun validateSession(session: MediaServerSession): Boolean =
        withContext(Dispatchers.IO) {
            runCatching {
                // Any exception, such as a network error, becomes false through getOrDefault, as
                // does any non-2xx status like 401 for an expired token, so callers cannot tell an
                // offline server from a revoked session.
                authenticatedGet(session, uri(session.serverUrl, listOf("Users", "Me"))).statusCode() in 200..299
            }.getOrDefault(false)
        }

    // ─── Libraries (top-level views) ─────────────────────────────────

    override suspend fun getLibraries(session: MediaServerSession): Result<List<MediaServerLibrary>> =
        withContext(Dispatchers.IO) {
            runCatching {
                val response = authenticatedGet(session, uri(session.serverUrl, listOf("UserViews")))
                requireSuccess(response, "load libraries")
                // A body without an Items array gives an empty list rather than an error; the same
                // fallback is used by every list parser below.
                val items = JSONObject(response.body()).optJSONArray("Items") ?: JSONArray()
                buildList {
                    for (index in 0 until items.length()) {
                        // Entries that are not objects, or that lack an id or name, are skipped
                        // silently instead of failing the whole list.
                        val view = items.optJSONObject(index) ?: continue
                        val id = clean(view.optString("Id")) ?: continue
                        val name = clean(view.optString("Name")) ?: continue
                        // nullable returns null both when the key is absent and when it holds JSON
                        // null, so mapLibraryType then falls back to the library name.
                        val collectionType = nullable(view, "CollectionType")
                        // Collection views are listed separately through getCollections.
                        if (isCollectionVirtualLibrary(collectionType, name)) continue
                        // UserViews image tags are not read, so libraries never carry a primary
                        // image tag here.
                        add(MediaServerLibrary(id = id, name = name, collectionType = collectionType,
                            type = mapLibraryType(collectionType, name), primaryImageTag = null))
                    }
                }
            }
        }

    override suspend fun getLibraryItems(
        session: MediaServerSession,
        library: MediaServerLibrary
    ): Result<List<MediaServerMediaItem>> =
        withContext(Dispatchers.IO) {
            runCatching {
                // ParentId limits the query to this library, and Recursive descends into its
                // folders. Episodes are not requested, so a show appears once as its Series.
                // linkedMapOf keeps insertion order, so the query string is always built in the
                // same order.
                val parameters = linkedMapOf(
                    "ParentId" to library.id,
                    "Recursive" to "true",
                    "IncludeItemTypes" to "Movie,Series,Video",
                    "SortBy" to "SortName",
                    "SortOrder" to "Ascending"
                )
                val response = authenticatedGet(session, uri(session.serverUrl, listOf("Items"), parameters))
                requireSuccess(response, "load " + library.name)
                parseMediaItems(JSONObject(response.body()).optJSONArray("Items") ?: JSONArray())
            }
        }

    // ─── Collections ─────────────────────────────────────────────────

    override suspend fun getCollections(session: MediaServerSession): Result<List<MediaServerCollection>> =
        withContext(Dispatchers.IO) {
            runCatching {
                // There is no ParentId, so the query covers box sets across the whole server, not
                // just one library.
                val parameters = linkedMapOf(
                    "Recursive" to "true",
                    "IncludeItemTypes" to "BoxSet",
                    "SortBy" to "SortName",
                    "SortOrder" to "Ascending"
                )
                val response = authenticatedGet(session, uri(session.serverUrl, listOf("Items"), parameters))
                requireSuccess(response, "load collections")
                val items = JSONObject(response.body()).optJSONArray("Items") ?: JSONArray()
                buildList {
                    for (index in 0 until items.length()) {
                        val collection = items.optJSONObject(index) ?: continue
                        val id = clean(collection.optString("Id")) ?: continue
                        val name = clean(collection.optString("Name")) ?: continue
                        // Collections are built without image tags, whatever the server sent.
                        add(MediaServerCollection(id = id, name = name, primaryImageTag = null, backdropImageTag = null))
                    }
                }
            }
        }

    override suspend fun getCollectionItems(
        session: MediaServerSession,
        collection: MediaServerCollection
    ): Result<List<MediaServerMediaItem>> {
        // The collection id is used as the parent, so the same item filters as getLibraryItems run
        // through specialItems.
        val params = linkedMapOf(
            "ParentId" to collection.id,
            "Recursive" to "true",
            "IncludeItemTypes" to "Movie,Series,Video",
            "SortBy" to "SortName",
            "SortOrder" to "Ascending"
        )
        return specialItems(session, params, "load " + collection.name)
    }

    // ─── Featured rails ──────────────────────────────────────────────

    override suspend fun getFavourites(
        session: MediaServerSession,
        limit: Int
    ): Result<List<MediaServerMediaItem>> {
        // Limit is clamped to 1..500, so 0 becomes 1 and 2000 becomes 500. Filters=IsFavorite
        // keeps only items the signed-in user marked.
        val params = linkedMapOf(
            "Recursive" to "true",
            "IncludeItemTypes" to "Movie,Series,Video",
            "Filters" to "IsFavorite",
            "Limit" to limit.coerceIn(1, 500).toString(),
            "SortBy" to "SortName",
            "SortOrder" to "Ascending"
        )
        return specialItems(session, params, "load favourites")
    }

    override suspend fun setFavourite(
        session: MediaServerSession,
        itemId: String,
        favourite: Boolean
    ): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                // The item id becomes its own path segment and is encoded, so an id containing a
                // slash cannot add path levels.
                val builder = authenticatedRequestBuilder(
                    session,
                    uri(session.serverUrl, listOf("UserFavoriteItems", itemId))
                )
                // The same endpoint serves both directions: POST marks the item as a favourite and
                // DELETE clears it.
                val request = if (favourite) {
                    builder.POST(HttpRequest.BodyPublishers.noBody()).build()
                } else {
                    builder.DELETE().build()
                }
                // requireSuccess throws on any non-2xx status, which runCatching turns into a
                // failed Result<Unit>.
                requireSuccess(send(request), "update favourites")
            }
        }

    override suspend fun getRecentlyAdded(
        session: MediaServerSession,
        limit: Int
    ): Result<List<MediaServerMediaItem>> =
        withContext(Dispatchers.IO) {
            runCatching {
                // Items are sorted by DateCreated, newest first, across every library the user can
                // see.
                val parameters = linkedMapOf(
                    "Recursive" to "true",
                    "IncludeItemTypes" to "Movie,Series,Video",
                    "SortBy" to "DateCreated",
                    "SortOrder" to "Descending",
                    "Limit" to limit.toString()
                )
                val response = authenticatedGet(session, uri(session.serverUrl, listOf("Items"), parameters))
                requireSuccess(response, "load recently added")
                parseMediaItems(JSONObject(response.body()).optJSONArray("Items") ?: JSONArray())
            }
        }

    override suspend fun getNextUp(session: MediaServerSession, limit: Int): Result<List<MediaServerMediaItem>> =
        withContext(Dispatchers.IO) {
            runCatching {
                // Limit is the only parameter sent; the episodes returned go through
                // parseMediaItem, where Type "Episode" maps to EPISODE.
                val response = authenticatedGet(
                    session,
                    uri(session.serverUrl, listOf("Shows", "NextUp"), linkedMapOf("Limit" to limit.toString()))
                )
                requireSuccess(response, "load next up")
                parseMediaItems(JSONObject(response.body()).optJSONArray("Items") ?: JSONArray())
            }
        }

    override suspend fun getContinueWatching(
        session: MediaServerSession,
        limit: Int
    ): Result<List<MediaServerResumeItem>> = withContext(Dispatchers.IO) {
        runCatching {
            // This call uses the user-scoped path and asks for resumable videos only, most
            // recently played first, with Limit at least 1 (0 or negative becomes 1). Images are
            // capped at one tag per type.
            val response = JellyfinMediaServerProvider.authenticatedGet(
                session,
                JellyfinMediaServerProvider.uri(
                    session.serverUrl,
                    listOf("Users", session.userId, "Items"),
                    linkedMapOf(
                        "Recursive" to "true",
                        "Filters" to "IsResumable",
                        "MediaTypes" to "Video",
                        "SortBy" to "DatePlayed",
                        "SortOrder" to "Descending",
                        "Limit" to limit.coerceAtLeast(1).toString(),
                        "Fields" to "Overview",
                        "EnableUserData" to "true",
                        "EnableImages" to "true",
                        "ImageTypeLimit" to "1",
                        "EnableImageTypes" to "Primary,Thumb,Backdrop",
                    ),
                ),
            )
            JellyfinMediaServerProvider.requireSuccess(response, "load Continue Watching")

            val items = JSONObject(response.body()).optJSONArray("Items") ?: JSONArray()
            buildList {
                for (index in 0 until items.length()) {
                    val item = items.optJSONObject(index) ?: continue
                    val id = JellyfinMediaServerProvider.clean(item.optString("Id")) ?: continue
                    val name = JellyfinMediaServerProvider.clean(item.optString("Name")) ?: continue
                    val userData = item.optJSONObject("UserData")
                    // An item without UserData reads as position 0 and is dropped, so only items
                    // with a positive resume position are returned, even if the server listed
                    // more.
                    val position = userData?.optLong("PlaybackPositionTicks", 0L) ?: 0L
                    if (position <= 0L) continue

                    val tags = item.optJSONObject("ImageTags")
                    val primary = JellyfinMediaServerProvider.clean(tags?.optString("Primary"))
                    val thumb = JellyfinMediaServerProvider.clean(tags?.optString("Thumb"))
                    val backdrops = item.optJSONArray("BackdropImageTags")
                    // imageType names whichever tag was found, preferring Primary over Thumb. With
                    // neither, it still says "Primary" with a null tag, so buildImageUrl later
                    // asks for Primary without a tag parameter.
                    val imageType = when {
                        primary != null -> "Primary"
                        thumb != null -> "Thumb"
                        else -> "Primary"
                    }
                    val imageTag = primary ?: thumb
                    // Only the first backdrop tag is kept; an empty array or a blank first entry
                    // gives null.
                    val backdropTag = backdrops?.takeIf { it.length() > 0 }
                        ?.let { JellyfinMediaServerProvider.clean(it.optString(0)) }
                    // Type defaults to "Video" when missing. Season and episode numbers accept 0,
                    // so specials numbered 0 are kept rather than turned into null.
                    add(
                        MediaServerResumeItem(
                            id = id,
                            name = name,
                            seriesName = JellyfinMediaServerProvider.clean(item.optString("SeriesName")),
                            type = JellyfinMediaServerProvider.clean(item.optString("Type")) ?: "Video",
                            seriesId = JellyfinMediaServerProvider.clean(item.optString("SeriesId")),
                            seasonNumber = JellyfinMediaServerProvider.readNonNegativeInt(item, "ParentIndexNumber"),
                            episodeNumber = JellyfinMediaServerProvider.readNonNegativeInt(item, "IndexNumber"),
                            imageType = imageType,
                            imageTag = imageTag,
                            backdropImageTag = backdropTag,
                            playbackPositionTicks = position,
                            runTimeTicks = JellyfinMediaServerProvider.readPositiveLong(item, "RunTimeTicks"),
                        ),
                    )
                }
            }
        }
    }

    // ─── TV ──────────────────────────────────────────────────────────

    override suspend fun getSeasons(
        session: MediaServerSession,
        seriesId: String
    ): Result<List<MediaServerSeason>> =
        withContext(Dispatchers.IO) {
            runCatching {
                // seriesId is path-encoded by uri; parseSeasons does the mapping and sorting.
                val response = authenticatedGet(session, uri(session.serverUrl, listOf("Shows", seriesId, "Seasons")))
                requireSuccess(response, "load seasons")
                parseSeasons(response.body())
            }
        }

    override suspend fun getEpisodes(
        session: MediaServerSession,
        seriesId: String,
        seasonId: String
    ): Result<List<MediaServerEpisode>> =
        withContext(Dispatchers.IO) { loadEpisodes(session, seriesId, seasonId) }

    // ─── Search ──────────────────────────────────────────────────────

    override suspend fun search(
        session: MediaServerSession,
        query: String
    ): Result<List<MediaServerMediaItem>> =
        withContext(Dispatchers.IO) {
            runCatching {
                // The search term goes through encodeQuery, so "star wars" is sent as
                // SearchTerm=star%20wars. No sort is requested, so results keep the server's
                // order.
                val parameters = linkedMapOf(
                    "SearchTerm" to query,
                    "Recursive" to "true",
                    "IncludeItemTypes" to "Movie,Series,Video"
                )
                val response = authenticatedGet(session, uri(session.serverUrl, listOf("Items"), parameters))
                requireSuccess(response, "search")
                parseMediaItems(JSONObject(response.body()).optJSONArray("Items") ?: JSONArray())
            }
        }

    // ─── URL builders ─────────────────────────────────────────────────

    override fun buildImageUrl(
        session: MediaServerSession,
        itemId: String,
        imageType: String,
        imageTag: String?,
        maxWidth: Int,
        quality: Int
    ): String? = runCatching {
        // maxWidth is at least 1, and quality is clamped to 1..100, so 150 becomes 100. The token
        // goes in the query string as api_key, so the URL carries its own credentials and needs no
        // header.
        val params = linkedMapOf(
            "maxWidth" to maxWidth.coerceAtLeast(1).toString(),
            "quality" to quality.coerceIn(1, 100).toString(),
            "api_key" to session.accessToken
        )
        // A null or blank tag is left out rather than sent as an empty parameter.
        if (!imageTag.isNullOrBlank()) {
            params["tag"] = imageTag
        }
        // Any exception while building the address is turned into a null URL by getOrNull instead
        // of being thrown.
        uri(session.serverUrl, listOf("Items", itemId, "Images", imageType), params).toString()
    }.getOrNull()

    /**
     * static=true asks the server for the file as stored, and the token and device id are in the
     * query string, so a player can open the URL with no extra headers.
     */
    override fun buildDirectStreamUrl(
        session: MediaServerSession,
        itemId: String,
        playSessionId: String
    ): String =
        uri(
            serverUrl = session.serverUrl,
            pathSegments = listOf("Videos", itemId, "stream"),
            query = linkedMapOf(
                "static" to "true",
                "api_key" to session.accessToken,
                "deviceId" to session.deviceId
            )
        ).toString()

    override fun reportPlaybackStart(
        session: MediaServerSession,
        item: MediaServerPlaybackItem,
        playSessionId: String,
        positionMs: Long
    ) {
        // The position is converted from milliseconds to ticks. DirectPlay matches the static
        // stream URL built above.
        val body = JSONObject()
            .put("ItemId", item.id)
            .put("CanSeek", true)
            .put("PositionTicks", millisecondsToTicks(positionMs))
            .put("IsPaused", false)
            .put("IsMuted", false)
            .put("PlayMethod", "DirectPlay")
            .put("PlaySessionId", playSessionId)
            .put("RepeatMode", "RepeatNone")
        postPlaybackAsync(session, "Sessions/Playing", body)
    }

    override fun reportPlaybackProgress(
        session: MediaServerSession,
        item: MediaServerPlaybackItem,
        playSessionId: String,
        positionMs: Long,
        paused: Boolean
    ) {
        // Same fields as the start report, except IsPaused follows the player, so the server can
        // show paused sessions.
        val body = JSONObject()
            .put("ItemId", item.id)
            .put("CanSeek", true)
            .put("PositionTicks", millisecondsToTicks(positionMs))
            .put("IsPaused", paused)
            .put("IsMuted", false)
            .put("PlayMethod", "DirectPlay")
            .put("PlaySessionId", playSessionId)
            .put("RepeatMode", "RepeatNone")
        postPlaybackAsync(session, "Sessions/Playing/Progress", body)
    }

    override fun reportPlaybackStopped(
        session: MediaServerSession,
        item: MediaServerPlaybackItem,
        playSessionId: String,
        positionMs: Long,
        failed: Boolean
    ) {
        // The stop report sends only the item, final position, session and Failed flag; no seek,
        // mute or play method fields.
        val body = JSONObject()
            .put("ItemId", item.id)
            .put("PositionTicks", millisecondsToTicks(positionMs))
            .put("PlaySessionId", playSessionId)
            .put("Failed", failed)
        postPlaybackAsync(session, "Sessions/Playing/Stopped", body)
    }

    // ─── Shared parsing (internal) ────────────────────────────────────

    private suspend fun specialItems(
        session: MediaServerSession,
        parameters: LinkedHashMap<String, String>,
        operation: String
    ): Result<List<MediaServerMediaItem>> =
        withContext(Dispatchers.IO) {
            // Shared by the collection and favourites calls: one Items query with caller-supplied
            // parameters, checked, then parsed. The operation text goes into the error message.
            runCatching {
                val response = authenticatedGet(session, uri(session.serverUrl, listOf("Items"), parameters))
                requireSuccess(response, operation)
                parseMediaItems(JSONObject(response.body()).optJSONArray("Items") ?: JSONArray())
            }
        }

    /**
     * Input order is kept. Entries that are not objects, or that parseMediaItem rejects, are
     * dropped without a trace.
     */
    internal fun parseMediaItems(items: JSONArray): List<MediaServerMediaItem> =
        buildList {
            for (index in 0 until items.length()) {
                items.optJSONObject(index)
                    ?.let(::parseMediaItem)
                    ?.let(::add)
            }
        }

    private fun parseMediaItem(item: JSONObject): MediaServerMediaItem? {
        val id = clean(item.optString("Id")) ?: return null
        val title = clean(item.optString("Name")) ?: return null
        // Type is matched after trimming and lowercasing, so "MusicVideo" becomes VIDEO. Unlisted
        // types such as "BoxSet" become OTHER.
        val kind = when (item.optString("Type").trim().lowercase()) {
            "movie" -> MediaServerMediaKind.MOVIE
            "series" -> MediaServerMediaKind.SERIES
            "episode" -> MediaServerMediaKind.EPISODE
            "video", "musicvideo" -> MediaServerMediaKind.VIDEO
            else -> MediaServerMediaKind.OTHER
        }
        val imageTags = item.optJSONObject("ImageTags")
        // The single image tag is Primary when present, otherwise Thumb, otherwise null.
        val primary = firstNonBlank(
            clean(imageTags?.optString("Primary")),
            clean(imageTags?.optString("Thumb"))
        )
        val backdrops = item.optJSONArray("BackdropImageTags")
        val userData = item.optJSONObject("UserData")
        // Arguments are positional, so their order must match the MediaServerMediaItem
        // constructor. Without UserData, played and favourite default to false and the position to
        // 0.
        return MediaServerMediaItem(
            id,
            title,
            kind,
            nullable(item, "Overview"),
            readPositiveInt(item, "ProductionYear"),
            readDouble(item, "CommunityRating"),
            readPositiveLong(item, "RunTimeTicks"),
            primary,
            backdrops?.takeIf { it.length() > 0 }?.let { clean(it.optString(0)) },
            userData?.optBoolean("Played", false) ?: false,
            userData?.optLong("PlaybackPositionTicks", 0L) ?: 0L,
            userData?.optBoolean("IsFavorite", false) ?: false,
            parseStringArray(item.optJSONArray("Genres")),
            nullable(item, "SeriesName"),
            nullable(item, "SeriesId"),
            readNonNegativeInt(item, "ParentIndexNumber"),
            readNonNegativeInt(item, "IndexNumber"),
            null
        )
    }

    internal fun parseSeasons(body: String): List<MediaServerSeason> {
        val items = JSONObject(body).optJSONArray("Items") ?: JSONArray()
        return buildList {
            for (index in 0 until items.length()) {
                val season = items.optJSONObject(index) ?: continue
                val id = clean(season.optString("Id")) ?: continue
                // A missing or negative IndexNumber falls back to position plus one, so the third
                // entry without a number becomes 3. An explicit 0 is kept.
                val number = readNonNegativeInt(season, "IndexNumber") ?: index + 1
                val images = season.optJSONObject("ImageTags")
                // Without a usable name, 0 is labelled "Specials" and 2 becomes "Season 2". The
                // list is then sorted by number; the sort is stable, so equal numbers keep server
                // order.
                add(
                    MediaServerSeason(
                        id = id,
                        name = clean(season.optString("Name"))
                            ?: if (number == 0) "Specials" else "Season $number",
                        indexNumber = number,
                        primaryImageTag = clean(images?.optString("Primary"))
                    )
                )
            }
        }.sortedBy { it.indexNumber }
    }

    /**
     * The type is trimmed, lowercased and stripped of spaces, underscores and hyphens, so "Box
     * Sets", "box_sets" and "BoxSets" all match. A view named "Collections" matches even when its
     * type is null.
     */
    internal fun isCollectionVirtualLibrary(collectionType: String?, libraryName: String): Boolean =
        collectionType
            ?.trim()
            ?.lowercase()
            ?.replace(" ", "")
            ?.replace("_", "")
            ?.replace("-", "") in
            setOf("boxsets", "boxset", "collections", "collection") ||
            libraryName.trim().equals("Collections", ignoreCase = true)

    /**
     * Uses the same normalisation, so "TV Shows" becomes "tvshows". For an unknown or null type,
     * the name decides, and "movie" is checked first: "My Movies" gives MOVIES, "Kids TV" gives
     * TV_SHOWS, and "Movie Shows" gives MOVIES.
     */
    internal fun mapLibraryType(collectionType: String?, libraryName: String): MediaServerLibraryType =
        when (
            collectionType
                ?.trim()
                ?.lowercase()
                ?.replace(" ", "")
                ?.replace("_", "")
                ?.replace("-", "")
        ) {
            "movies" -> MediaServerLibraryType.MOVIES
            "tvshows", "shows" -> MediaServerLibraryType.TV_SHOWS
            "homevideos", "photos", "homevideosandphotos" -> MediaServerLibraryType.HOME_VIDEOS
            "musicvideos" -> MediaServerLibraryType.MUSIC_VIDEOS
            "mixed" -> MediaServerLibraryType.MIXED
            else -> when {
                libraryName.contains("movie", ignoreCase = true) ->
                    MediaServerLibraryType.MOVIES
                libraryName.contains("show", ignoreCase = true) ||
                    libraryName.contains("tv", ignoreCase = true) ->
                    MediaServerLibraryType.TV_SHOWS
                else -> MediaServerLibraryType.OTHER
            }
        }

    // ─── HTTP ─────────────────────────────────────────────────────────

    internal fun checkServer(server: String) {
        // The public info endpoint needs no credentials, which lets it run before sign-in. The
        // address is joined as plain text, not through uri.
        val request = HttpRequest.newBuilder(URI.create("$server/System/Info/Public"))
            .timeout(Duration.ofSeconds(15))
            .header("Accept", "application/json")
            .GET()
            .build()
        val response = send(request)
        // A non-2xx status throws IllegalStateException with a message for the user; network
        // errors come straight from send.
        check(response.statusCode() in 200..299) {
            "BelvaLin could not reach a Jellyfin server at this address (HTTP ${response.statusCode()})."
        }
    }

    /**
     * Repeats the public info request on its own. Any status, network or JSON failure gives null,
     * so sign-in never fails because of the server name.
     */
    internal fun loadServerName(server: String): String? = runCatching {
        val request = HttpRequest.newBuilder(URI.create("$server/System/Info/Public"))
            .timeout(Duration.ofSeconds(15))
            .header("Accept", "application/json")
            .GET()
            .build()
        val response = send(request)
        if (response.statusCode() in 200..299) {
            clean(JSONObject(response.body()).optString("ServerName"))
        } else {
            null
        }
    }.getOrNull()

    internal fun authenticatedGet(session: MediaServerSession, url: URI): HttpResponse<String> =
        send(authenticatedRequestBuilder(session, url).GET().build())

    /**
     * Returns an unfinished builder so callers can choose the method. The token is sent twice, in
     * the Authorization Token field and in X-Emby-Token.
     */
    internal fun authenticatedRequestBuilder(session: MediaServerSession, url: URI): HttpRequest.Builder =
        HttpRequest.newBuilder(url)
            .timeout(Duration.ofSeconds(30))
            .header("Accept", "application/json")
            .header("Authorization", authorizationHeader(session.deviceId, session.accessToken))
            .header("X-Emby-Token", session.accessToken)

    /**
     * Example with deviceId "d1" and token "t9": MediaBrowser Client="BelvaLin", Device="Windows
     * Desktop", DeviceId="d1", Version="0.2.0-beta", Token="t9". A null or blank token leaves the
     * Token part out.
     */
    internal fun authorizationHeader(deviceId: String, token: String?): String =
        buildString {
            append("MediaBrowser Client=\"").append(CLIENT_NAME).append("\", ")
            append("Device=\"").append(DEVICE_NAME).append("\", ")
            append("DeviceId=\"").append(deviceId).append("\", ")
            append("Version=\"").append(CLIENT_VERSION).append('"')
            if (!token.isNullOrBlank()) {
                append(", Token=\"").append(token).append('"')
            }
        }

    // Fire-and-forget: playback reports never fail the caller.
    private fun postPlaybackAsync(session: MediaServerSession, path: String, body: JSONObject) {
        // runCatching covers only building and starting the request. sendAsync returns a future
        // that is never awaited, so HTTP errors and failed statuses never reach the caller.
        runCatching {
            // The path is joined as plain text without encoding. Trimming slashes on both sides
            // stops a double slash when the server URL ends in one.
            val uri = URI.create(session.serverUrl.trimEnd('/') + "/" + path.trimStart('/'))
            val request = authenticatedRequestBuilder(session, uri)
                .header("Content-Type", "application/json; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build()
            http.sendAsync(request, HttpResponse.BodyHandlers.discarding())
        }
    }

    /**
     * This call blocks, so callers run it inside withContext(Dispatchers.IO). Its IO and interrupt
     * exceptions end up in the surrounding runCatching.
     */
    internal fun send(request: HttpRequest): HttpResponse<String> =
        http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))

    internal fun requireSuccess(response: HttpResponse<*>, operation: String) {
        // Only 2xx passes. For a 401 while loading seasons, the message reads "Jellyfin returned
        // HTTP 401 while trying to load seasons."
        check(response.statusCode() in 200..299) {
            "Jellyfin returned HTTP ${response.statusCode()} while trying to $operation."
        }
    }

    internal fun uri(
        serverUrl: String,
        pathSegments: List<String>,
        query: Map<String, String> = emptyMap()
    ): URI {
        // Any path already in the server URL is kept as the base, so a server under /jellyfin
        // still works; only whitespace and trailing slashes are removed.
        val base = serverUrl.trim().trimEnd('/')
        val path = pathSegments.joinToString("/") { segment ->
            encodePath(segment)
        }
        val queryString = query.entries.joinToString("&") { (key, value) ->
            "${encodeQuery(key)}=${encodeQuery(value)}"
        }
        // An empty query map produces no "?" at all.
        return URI.create(
            "$base/$path${if (queryString.isBlank()) "" else "?$queryString"}"
        )
    }

    internal fun normaliseServerUrl(serverUrl: String): String {
        var value = serverUrl.trim().trimEnd('/')
        if (value.isBlank()) {
            throw IllegalArgumentException("Enter the Jellyfin server address.")
        }
        if (!value.startsWith("http://", ignoreCase = true) &&
            !value.startsWith("https://", ignoreCase = true)
        ) {
            value = "http://$value"
        }
        val uri = URI.create(value)
        // An address whose host URI cannot parse leaves host null and is rejected here; URI.create
        // throws on its own for illegal characters.
        if (uri.host.isNullOrBlank()) {
            throw IllegalArgumentException("The Jellyfin server address is not valid.")
        }
        return value
    }

    /**
     * URLEncoder uses form encoding, where a space becomes "+", so "+" is swapped for %20. A
     * literal plus in the input was already encoded as %2B and is unaffected.
     */
    private fun encodePath(value: String): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20")

    private fun encodeQuery(value: String): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20")

    /**
     * Trims the value and treats null, blank or the text "null" in any case as absent. Every JSON
     * string read in this object goes through it.
     */
    internal fun clean(value: String?): String? {
        val trimmed = value?.trim()
        return if (trimmed.isNullOrBlank() || trimmed.equals("null", ignoreCase = true)) {
            null
        } else {
            trimmed
        }
    }

    /**
     * Checks the key explicitly, so an absent key and a JSON null both give null before clean
     * runs.
     */
    internal fun nullable(json: JSONObject, key: String): String? =
        if (json.has(key) && !json.isNull(key)) clean(json.optString(key)) else null

    private fun readPositiveInt(json: JSONObject, key: String): Int? =
        if (json.has(key) && !json.isNull(key)) {
            // optInt falls back to 0 for text that is not a number, so 0, negative and unreadable
            // values all give null; a ProductionYear of 0 means no year.
            json.optInt(key, 0).takeIf { it > 0 }
        } else {
            null
        }

    internal fun readNonNegativeInt(json: JSONObject, key: String): Int? =
        if (json.has(key) && !json.isNull(key)) {
            // Defaults to -1 so that unreadable values give null while a real 0, such as season 0
            // for specials, is kept.
            json.optInt(key, -1).takeIf { it >= 0 }
        } else {
            null
        }

    internal fun readPositiveLong(json: JSONObject, key: String): Long? =
        if (json.has(key) && !json.isNull(key)) {
            // Same rule as readPositiveInt for longs: zero, negative or unreadable run times give
            // null.
            json.optLong(key, 0L).takeIf { it > 0L }
        } else {
            null
        }

    private fun readDouble(json: JSONObject, key: String): Double? =
        if (json.has(key) && !json.isNull(key)) {
            // optDouble gives NaN for values that are not numbers, and isFinite filters that out
            // along with infinities.
            json.optDouble(key).takeIf { it.isFinite() }
        } else {
            null
        }

    private fun parseStringArray(array: JSONArray?): List<String> =
        buildList {
            // A missing array gives an empty list. Blank and "null" entries inside it are skipped
            // by clean.
            if (array == null) return@buildList
            for (index in 0 until array.length()) {
                clean(array.optString(index))?.let(::add)
            }
        }

    /**
     * Returns the first argument that is neither null nor blank, or null when every argument is.
     */
    internal fun firstNonBlank(vararg values: String?): String? =
        values.firstOrNull { !it.isNullOrBlank() }

    private fun millisecondsToTicks(milliseconds: Long): Long {
        // Negative positions are clamped to 0. Ticks are 10,000 per millisecond, so 1,500 ms
        // becomes 15,000,000 ticks.
        val safeMilliseconds = milliseconds.coerceAtLeast(0)
        return safeMilliseconds * 10_000L
    }
}
