/*
 * Connects the desktop app to an Emby server: it signs in, lists libraries, collections,
 * favourites and the recently added, Next Up and resume rows, fetches seasons, episodes and search
 * results, resolves stream URLs and reports playback state. Each network method moves to
 * Dispatchers.IO and builds a URL under the server's /emby base through buildApiUrl, apiBase and
 * normaliseServerUrl. It sends the request with the one shared OkHttpClient, using headers from
 * authenticatedRequestBuilder, and parses the JSON "Items" array into model objects. authenticate
 * has to run first, because every later call reads userId, accessToken and deviceId from the
 * MediaServerSession it returns. Failures come back as Result failures through runCatching, and
 * embyHttpMessage turns HTTP codes into readable text.
 */
package uk.co.belvalin.desktop.data.mediaserver

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Desktop Emby provider.
 */
object EmbyMediaServerProvider : MediaServerProvider {
    /**
     * The provider type is EMBY; buildImageUrl, postPlaybackAsync and requireEmbySession compare
     * session.provider with this same value to turn away sessions from other providers.
     */
    override val type: MediaServerProviderType = MediaServerProviderType.EMBY
    /**
     * Each flag here is backed by methods in this object: getCollections, getFavourites with
     * setFavourite, getRecentlyAdded and getNextUp.
     */
    override val capabilities = MediaServerCapabilities(
        collections = true,
        favourites = true,
        recentlyAdded = true,
        nextUp = true
    )

    /**
     * These three values are read only by buildAuthorizationHeader, so they appear in every
     * X-Emby-Authorization header this object sends.
     */
    private const val CLIENT_NAME = "BelvaLin"
    private const val DEVICE_NAME = "Windows Desktop"
    private val CLIENT_VERSION = "0.2.0-beta"

    /**
     * The media type for every POST body, including the empty body setFavourite sends and the body
     * of each playback report.
     */
    internal val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * All calls share this one client and its connection pool. Connecting may take 15 seconds and
     * each read 30 seconds. followSslRedirects also follows redirects that switch between http and
     * https.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    /**
     * Probes the address with checkServer before posting the credentials. An unreachable or
     * non-Emby address therefore fails with the connection message and not the credentials
     * message. The sign-in request carries an authorisation header with no UserId or Token.
     */
    override suspend fun authenticate(
        serverUrl: String,
        username: String,
        password: String,
        deviceId: String
    ): Result<MediaServerSession> = withContext(Dispatchers.IO) {
        // Everything inside, including IO errors, JSON parse errors and the explicit throws,
        // becomes a failed Result and is never rethrown.
        runCatching {
            checkServer(serverUrl)

            val body = JSONObject()
                .put("Username", username)
                .put("Pw", password)
                .toString()
                .toRequestBody(jsonMediaType)

            val request = Request.Builder()
                .url("${apiBase(serverUrl)}/Users/AuthenticateByName")
                .header(
                    "X-Emby-Authorization",
                    buildAuthorizationHeader(
                        deviceId = deviceId,
                        userId = null,
                        accessToken = null
                    )
                )
                .header("Accept", "application/json")
                .post(body)
                .build()

            // execute blocks the thread, which is why the method runs on Dispatchers.IO; use
            // closes the response on every path.
            client.newCall(request).execute().use { response ->
                val bodyText = response.body.string()
                // Every non-2xx status, server errors included, is reported as a credentials
                // rejection.
                if (!response.isSuccessful) {
                    throw Exception("Emby rejected the username or password.")
                }

                val json = JSONObject(bodyText)
                val user = json.optJSONObject("User")
                    ?: throw Exception("Emby did not return a user profile.")
                // optString gives an empty string for a missing key, so takeIf turns a missing or
                // blank token into null and the elvis throws.
                val token = json.optString("AccessToken").takeIf { it.isNotBlank() }
                    ?: throw Exception("Emby did not return an access token.")
                val userId = user.optString("Id").takeIf { it.isNotBlank() }
                    ?: throw Exception("Emby did not return a user identifier.")

                // serverUrl is kept as the user typed it; each later call normalises it again
                // through apiBase. userName falls back to the typed username when the server sends
                // a blank Name.
                MediaServerSession(
                        provider = type,
                        serverUrl = serverUrl,
                        userId = userId,
                        userName = user.optString("Name").ifBlank { username },
                        accessToken = token,
                        deviceId = deviceId
                )
            }
        }
    }

    /**
     * Returns true only for a 2xx answer to GET Users/{userId}. There is no runCatching here, so
     * network exceptions reach the caller instead of producing false.
     */
    override suspend fun validateSession(session: MediaServerSession): Boolean = withContext(Dispatchers.IO) {
        val request = authenticatedRequestBuilder(
            session = session,
            url = "${apiBase(session.serverUrl)}/Users/${session.userId}"
        ).get().build()

        client.newCall(request).execute().let { response ->
            response.use { it.isSuccessful }
        }
    }

    /**
     * Reads the user's views and keeps the entries that are not collection folders. It drops any
     * entry lacking an Id or Name and sorts by lowercase name, then id, so "alpha" comes before
     * "Beta" whatever the server's order.
     */
    override suspend fun getLibraries(session: MediaServerSession): Result<List<MediaServerLibrary>> = withContext(Dispatchers.IO) {
        runCatching {
            val http = executeAuthenticatedGet(
                session,
                buildApiUrl(
                    session.serverUrl,
                    listOf("Users", session.userId, "Views")
                )
            )

            // Only 2xx statuses go on to parsing; 401 and 403 produce the session-expired message
            // from embyHttpMessage.
            if (http.code !in 200..299) {
                throw IllegalStateException(embyHttpMessage("load libraries", http.code))
            }

            // A body with no Items array yields an empty list; a body that is not JSON throws, and
            // the call fails.
            val libraries = JSONObject(http.body).optJSONArray("Items") ?: JSONArray()
            buildList {
                for (index in 0 until libraries.length()) {
                    val item = libraries.optJSONObject(index) ?: continue
                    val itemId = cleanString(item.optString("Id")) ?: continue
                    val name = cleanString(item.optString("Name")) ?: continue
                    // nullableString gives null for an absent key or a JSON null, so
                    // collectionType is either null or a lowercase value such as "tvshows".
                    val collectionType = nullableString(item, "CollectionType")?.lowercase()
                    // Collection folders are listed by getCollections instead.
                    if (isCollectionVirtualLibrary(collectionType, name)) continue

                    // mapLibraryType decides the type, so "movies" becomes MOVIES and an unknown
                    // type in a library named "Movies" also becomes MOVIES.
                    add(
                        MediaServerLibrary(
                            id = itemId,
                            name = name,
                            collectionType = collectionType,
                            type = mapLibraryType(collectionType, name),
                            primaryImageTag = cleanString(item.optJSONObject("ImageTags")?.optString("Primary"))
                        )
                    )
                }
            }.sortedWith(compareBy<MediaServerLibrary> { it.name.lowercase() }.thenBy { it.id })
        }
    }

    /**
     * Lists the direct and nested items under one library, limited to the item types that suit its
     * library type.
     */
    override suspend fun getLibraryItems(
        session: MediaServerSession,
        library: MediaServerLibrary
    ): Result<List<MediaServerMediaItem>> = withContext(Dispatchers.IO) {
        runCatching {
            // OTHER maps to null, so no IncludeItemTypes parameter is sent and the server returns
            // every type under the parent.
            val includeItemTypes = when (library.type) {
                MediaServerLibraryType.MOVIES -> "Movie"
                MediaServerLibraryType.TV_SHOWS -> "Series"
                MediaServerLibraryType.MIXED -> "Movie,Series"
                MediaServerLibraryType.MUSIC_VIDEOS -> "MusicVideo"
                MediaServerLibraryType.HOME_VIDEOS -> "Video"
                MediaServerLibraryType.OTHER -> null
            }

            // linkedMapOf keeps the query order stable, and the map is mutable so the type filter
            // can be added afterwards.
            val queryParameters = linkedMapOf(
                "ParentId" to library.id,
                "Recursive" to "true",
                "SortBy" to "SortName",
                "SortOrder" to "Ascending"
            )
            includeItemTypes?.let { queryParameters["IncludeItemTypes"] = it }

            val http = executeAuthenticatedGet(
                session,
                buildApiUrl(
                    session.serverUrl,
                    listOf("Users", session.userId, "Items"),
                    queryParameters
                )
            )

            if (http.code !in 200..299) {
                throw IllegalStateException(embyHttpMessage("load library items", http.code))
            }

            val array = JSONObject(http.body).optJSONArray("Items") ?: JSONArray()
            buildList {
                for (index in 0 until array.length()) {
                    // parseMediaItem returns null for types it does not map, such as folders, and
                    // those entries are skipped.
                    parseMediaItem(array.optJSONObject(index) ?: continue)?.let(::add)
                }
            }.sortedWith(compareBy<MediaServerMediaItem> { it.name.lowercase() }.thenBy { it.productionYear ?: 0 })
        }
    }

    /**
     * Reads the same Views endpoint as getLibraries but keeps only the entries
     * isCollectionVirtualLibrary accepts, the inverse of that method's filter.
     */
    override suspend fun getCollections(session: MediaServerSession): Result<List<MediaServerCollection>> = withContext(Dispatchers.IO) {
        runCatching {
            val http = executeAuthenticatedGet(
                session,
                buildApiUrl(
                    session.serverUrl,
                    listOf("Users", session.userId, "Views")
                )
            )

            if (http.code !in 200..299) {
                throw IllegalStateException(embyHttpMessage("load collections", http.code))
            }

            val array = JSONObject(http.body).optJSONArray("Items") ?: JSONArray()
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    // optString returns an empty string for a missing CollectionType, which counts
                    // as blank, so a view named "Collections" with no type is still kept.
                    val collectionType = item.optString("CollectionType").lowercase()
                    val itemName = item.optString("Name")
                    if (!isCollectionVirtualLibrary(collectionType, itemName)) continue

                    add(
                        MediaServerCollection(
                            id = item.optString("Id"),
                            name = itemName,
                            primaryImageTag = cleanString(item.optJSONObject("ImageTags")?.optString("Primary")),
                            backdropImageTag = null
                        )
                    )
                }
            }.sortedWith(compareBy<MediaServerCollection> { it.name.lowercase() }.thenBy { it.id })
        }
    }

    /**
     * Does not switch dispatchers itself, because getSpecialItems does. Its items are scoped to
     * the collection through ParentId.
     */
    override suspend fun getCollectionItems(
        session: MediaServerSession,
        collection: MediaServerCollection
    ): Result<List<MediaServerMediaItem>> {
        val queryParameters = linkedMapOf(
            "ParentId" to collection.id,
            "Recursive" to "true",
            "IncludeItemTypes" to "Movie,Series,Video",
            "SortBy" to "SortName",
            "SortOrder" to "Ascending"
        )

        // The operation text names the collection, giving errors such as "Emby could not load Box
        // Sets (HTTP 500)."
        return getSpecialItems(session, queryParameters, "load ${collection.name}")
    }

    /**
     * The IsFavorite filter limits the results to items the user has marked.
     */
    override suspend fun getFavourites(
        session: MediaServerSession,
        limit: Int
    ): Result<List<MediaServerMediaItem>> {
        val queryParameters = linkedMapOf(
            "Recursive" to "true",
            "IncludeItemTypes" to "Movie,Series,Video",
            "Filters" to "IsFavorite",
            "Limit" to limit.coerceIn(1, 500).toString(),
            "SortBy" to "SortName",
            "SortOrder" to "Ascending"
        )

        return getSpecialItems(session, queryParameters, "load favourites")
    }

    /**
     * Adds a favourite with POST and removes one with DELETE on the same FavoriteItems URL.
     */
    override suspend fun setFavourite(
        session: MediaServerSession,
        itemId: String,
        favourite: Boolean
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val url = buildApiUrl(
                session.serverUrl,
                listOf("Users", session.userId, "FavoriteItems", itemId)
            )
            val request = authenticatedRequestBuilder(session, url.toString())
                .apply {
                    // OkHttp's post needs a request body, so an empty JSON-typed one is sent.
                    if (favourite) post("".toRequestBody(jsonMediaType)) else delete()
                }
                .build()

            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw IllegalStateException(embyHttpMessage("update favourites", response.code))
                }
            }
        }
    }

    /**
     * Shared fetch, parse and sort for collection items and favourites; operation only shapes the
     * error message.
     */
    private suspend fun getSpecialItems(
        session: MediaServerSession,
        queryParameters: LinkedHashMap<String, String>,
        operation: String
    ): Result<List<MediaServerMediaItem>> = withContext(Dispatchers.IO) {
        runCatching {
            val http = executeAuthenticatedGet(
                session,
                buildApiUrl(
                    session.serverUrl,
                    listOf("Users", session.userId, "Items"),
                    queryParameters
                )
            )

            if (http.code !in 200..299) {
                throw IllegalStateException(embyHttpMessage(operation, http.code))
            }

            val array = JSONObject(http.body).optJSONArray("Items") ?: JSONArray()
            buildList {
                for (index in 0 until array.length()) {
                    parseMediaItem(array.optJSONObject(index) ?: continue)?.let(::add)
                }
            }.sortedWith(compareBy<MediaServerMediaItem> { it.name.lowercase() }.thenBy { it.productionYear ?: 0 })
        }
    }

    /**
     * Lists movies and series newest first by DateCreated, clamping the limit to 1..36. No local
     * sort follows, so the server's date order is kept.
     */
    override suspend fun getRecentlyAdded(
        session: MediaServerSession,
        limit: Int
    ): Result<List<MediaServerMediaItem>> = withContext(Dispatchers.IO) {
        runCatching {
            val http = executeAuthenticatedGet(
                session,
                buildApiUrl(
                    session.serverUrl,
                    listOf("Users", session.userId, "Items"),
                    mapOf(
                        "Recursive" to "true",
                        "IncludeItemTypes" to "Movie,Series",
                        "SortBy" to "DateCreated",
                        "SortOrder" to "Descending",
                        "Limit" to limit.coerceIn(1, 36).toString()
                    )
                )
            )

            if (http.code !in 200..299) {
                throw IllegalStateException(embyHttpMessage("load recently added items", http.code))
            }

            val array = JSONObject(http.body).optJSONArray("Items") ?: JSONArray()
            buildList {
                for (index in 0 until array.length()) {
                    parseMediaItem(array.optJSONObject(index) ?: continue)?.let(::add)
                }
            }
        }
    }

    /**
     * Queries Shows/NextUp, which takes the user as a UserId query parameter instead of a path
     * segment. Episodes parse to the VIDEO kind.
     */
    override suspend fun getNextUp(
        session: MediaServerSession,
        limit: Int
    ): Result<List<MediaServerMediaItem>> = withContext(Dispatchers.IO) {
        runCatching {
            val http = executeAuthenticatedGet(
                session,
                buildApiUrl(
                    session.serverUrl,
                    listOf("Shows", "NextUp"),
                    mapOf(
                        "UserId" to session.userId,
                        "Limit" to limit.coerceIn(1, 36).toString(),
                        "EnableImages" to "true",
                        "UserData" to "false"
                    )
                )
            )

            if (http.code !in 200..299) {
                throw IllegalStateException(embyHttpMessage("load Next Up items", http.code))
            }

            val array = JSONObject(http.body).optJSONArray("Items") ?: JSONArray()
            buildList {
                for (index in 0 until array.length()) {
                    parseMediaItem(array.optJSONObject(index) ?: continue)?.let(::add)
                }
            }
        }
    }

    /**
     * Fetches the seasons of one series. The Fields list asks for image tags and child counts, and
     * parseSeasonsResponse does the parsing.
     */
    override suspend fun getSeasons(
        session: MediaServerSession,
        seriesId: String
    ): Result<List<MediaServerSeason>> = withContext(Dispatchers.IO) {
        runCatching {
            val http = executeAuthenticatedGet(
                session,
                buildApiUrl(
                    session.serverUrl,
                    listOf("Shows", seriesId, "Seasons"),
                    mapOf(
                        "UserId" to session.userId,
                        "Fields" to "ImageTags,ChildCount",
                        "EnableImages" to "true"
                    )
                )
            )

            if (http.code !in 200..299) {
                throw IllegalStateException(embyHttpMessage("load seasons", http.code))
            }

            parseSeasonsResponse(http.body)
        }
    }

    /**
     * Fetches one season's episodes. The server sorts them by SortName, but parseEpisodesResponse
     * reorders them by episode number.
     */
    override suspend fun getEpisodes(
        session: MediaServerSession,
        seriesId: String,
        seasonId: String
    ): Result<List<MediaServerEpisode>> = withContext(Dispatchers.IO) {
        runCatching {
            val http = executeAuthenticatedGet(
                session,
                buildApiUrl(
                    session.serverUrl,
                    listOf("Shows", seriesId, "Episodes"),
                    linkedMapOf(
                        "UserId" to session.userId,
                        "SeasonId" to seasonId,
                        "Fields" to "ImageTags,UserData,Overview,MediaSources,RunTimeTicks,SeasonId,ParentIndexNumber,IndexNumber",
                        "EnableImages" to "true",
                        "SortBy" to "SortName",
                        "SortOrder" to "Ascending"
                    )
                )
            )

            if (http.code !in 200..299) {
                throw IllegalStateException(embyHttpMessage("load episodes", http.code))
            }

            parseEpisodesResponse(http.body)
        }
    }

    /**
     * Returns resumable movies and episodes, ordered by playback position descending and then by
     * name, not by when they were last played.
     */
    override suspend fun getContinueWatching(
        session: MediaServerSession,
        limit: Int
    ): Result<List<MediaServerResumeItem>> = withContext(Dispatchers.IO) {
        runCatching {
            val http = executeAuthenticatedGet(
                session,
                buildApiUrl(
                    session.serverUrl,
                    listOf("Users", session.userId, "Items", "Resume"),
                    mapOf(
                        "Recursive" to "true",
                        "IncludeItemTypes" to "Movie,Episode",
                        "Limit" to limit.coerceIn(1, 36).toString()
                    )
                )
            )

            if (http.code !in 200..299) {
                throw IllegalStateException(
                    embyHttpMessage("load Continue Watching items", http.code)
                )
            }

            val items = JSONObject(http.body).optJSONArray("Items") ?: JSONArray()
            buildList {
                for (index in 0 until items.length()) {
                    val entry = items.optJSONObject(index) ?: continue
                    parseResumeItem(entry)?.let(::add)
                }
            }.sortedWith(
                compareByDescending<MediaServerResumeItem> { it.playbackPositionTicks }
                    .thenBy { it.name.lowercase() }
            )
        }
    }

    /**
     * Sends a free-text search for movies and series, capped at 40 results and kept in the
     * server's SortName order with no local sort.
     */
    override suspend fun search(
        session: MediaServerSession,
        query: String
    ): Result<List<MediaServerMediaItem>> = withContext(Dispatchers.IO) {
        runCatching {
            val url = buildApiUrl(
                session.serverUrl,
                listOf("Users", session.userId, "Items"),
                linkedMapOf(
                    "SearchTerm" to query,
                    "Recursive" to "true",
                    "IncludeItemTypes" to "Movie,Series",
                    "SortBy" to "SortName",
                    "SortOrder" to "Ascending",
                    "Limit" to "40"
                )
            )

            // Builds the request inline with the same three headers authenticatedRequestBuilder
            // would add.
            val request = Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header(
                    "X-Emby-Authorization",
                    buildAuthorizationHeader(
                        deviceId = session.deviceId,
                        userId = session.userId,
                        accessToken = session.accessToken
                    )
                )
                .header("X-Emby-Token", session.accessToken)
                .get()
                .build()

            client.newCall(request).execute().use { response ->
                val bodyText = response.body.string()

                if (!response.isSuccessful) {
                    throw IllegalStateException(embyHttpMessage("search Emby", response.code))
                }

                val array = JSONObject(bodyText).optJSONArray("Items") ?: JSONArray()
                buildList {
                    for (index in 0 until array.length()) {
                        parseMediaItem(array.optJSONObject(index) ?: continue)?.let(::add)
                    }
                }
            }
        }
    }

    /**
     * Builds an image URL without any network call. It returns null for a non-Emby session, a
     * blank item id or a server URL that does not parse. runCatching also turns the require
     * failure in normaliseServerUrl into null.
     */
    override fun buildImageUrl(
        session: MediaServerSession,
        itemId: String,
        imageType: String,
        imageTag: String?,
        maxWidth: Int,
        quality: Int
    ): String? = runCatching {
        if (session.provider != MediaServerProviderType.EMBY || itemId.isBlank()) return@runCatching null

        val baseUrl = apiBase(session.serverUrl).toHttpUrlOrNull() ?: return@runCatching null

        baseUrl.newBuilder()
            .addPathSegment("Items")
            .addPathSegment(itemId)
            .addPathSegment("Images")
            .addPathSegment(imageType)
            .apply {
                if (!imageTag.isNullOrBlank()) {
                    addQueryParameter("Tag", imageTag)
                }

                // A width of 0 or less becomes 1, and quality is clamped so that 120 becomes 100
                // and -5 becomes 0.
                addQueryParameter("MaxWidth", maxWidth.coerceAtLeast(1).toString())
                addQueryParameter("Quality", quality.coerceIn(0, 100).toString())
                addQueryParameter("api_key", session.accessToken)
            }
            .build()
            .toString()
    }.getOrNull()

    /**
     * Asks the server for PlaybackInfo, picks one media source, and returns a stream URL with the
     * play method to report.
     */
    override suspend fun resolvePlaybackSource(
        session: MediaServerSession,
        itemId: String,
        requestedPlaySessionId: String
    ): Result<MediaServerPlaybackSource> = withContext(Dispatchers.IO) {
        runCatching {
            // A non-Emby session throws IllegalArgumentException here, which runCatching turns
            // into a failed Result.
            requireEmbySession(session)
            val url = buildApiUrl(
                session.serverUrl,
                listOf("Items", itemId, "PlaybackInfo"),
                linkedMapOf(
                    "UserId" to session.userId,
                    "DeviceId" to session.deviceId
                )
            )
            val body = JSONObject()
                .put("UserId", session.userId)
                .toString()
                .toRequestBody(jsonMediaType)
            val request = authenticatedRequestBuilder(session, url.toString())
                .post(body)
                .build()

            client.newCall(request).execute().use { response ->
                val responseBody = response.body.string()
                if (response.code !in 200..299) {
                    throw IllegalStateException(embyHttpMessage("prepare playback", response.code))
                }

                val root = JSONObject(responseBody)
                val sources = root.optJSONArray("MediaSources") ?: JSONArray()
                if (sources.length() == 0) {
                    throw IllegalStateException("Emby did not return a playable media source.")
                }

                // With descending comparators, minWithOrNull picks a direct-play source first and
                // then the highest Bitrate. From A (direct, 8 Mb), B (direct, 20 Mb) and C (not
                // direct, 40 Mb) it picks B, and on a tie the earlier source wins.
                val selectedSource = (0 until sources.length())
                    .mapNotNull { index -> sources.optJSONObject(index) }
                    .minWithOrNull(
                        compareByDescending<JSONObject> { it.optBoolean("SupportsDirectPlay", false) }
                            .thenByDescending { it.optLong("Bitrate", 0L) }
                    ) ?: throw IllegalStateException("Emby did not return a playable media source.")
                val directPlay = selectedSource.optBoolean("SupportsDirectPlay", false)

                // When the source has a blank Id, the item id stands in as the media source id.
                val sourceId = firstNonBlank(
                    selectedSource.optString("Id"),
                    itemId
                ) ?: throw IllegalStateException("Emby did not return a media source identifier.")
                val container = cleanString(selectedSource.optString("Container"))
                // Direct play uses a static URL built here. Otherwise the server's DirectStreamUrl
                // is tried first, then TranscodingUrl, then the local static URL.
                // authenticatedPlaybackUrl makes whichever is chosen absolute and adds api_key.
                val streamUrl = if (directPlay) {
                    buildEmbyStaticStreamUrl(
                        session = session,
                        itemId = itemId,
                        mediaSourceId = sourceId,
                        playSessionId = requestedPlaySessionId,
                        container = container
                    )
                } else {
                    authenticatedPlaybackUrl(
                        session,
                        firstNonBlank(
                            cleanString(selectedSource.optString("DirectStreamUrl")),
                            cleanString(selectedSource.optString("TranscodingUrl")),
                            buildEmbyStaticStreamUrl(
                                session = session,
                                itemId = itemId,
                                mediaSourceId = sourceId,
                                playSessionId = requestedPlaySessionId,
                                container = container
                            )
                        ) ?: throw IllegalStateException("Emby did not return a usable stream URL.")
                    )
                }

                MediaServerPlaybackSource(
                    mediaSourceId = sourceId,
                    playSessionId = requestedPlaySessionId,
                    url = streamUrl,
                    // A source with only a transcoding URL is streamed through it, so it reports Transcode.
                    playMethod = when {
                        directPlay -> "DirectPlay"
                        // When neither server URL is present, the locally built static URL is used
                        // and the method is still reported as DirectStream.
                        cleanString(selectedSource.optString("DirectStreamUrl")) == null &&
                            cleanString(selectedSource.optString("TranscodingUrl")) != null -> "Transcode"
                        else -> "DirectStream"
                    },
                    playbackDecision = if (directPlay) {
                        // Codec details are worked out only for direct play; other methods report
                        // no decision.
                        embyVideoDecision(selectedSource)?.summary
                    } else {
                        null
                    }
                )
            }
        }
    }

    /**
     * Builds a static stream URL without a PlaybackInfo round trip. It uses the item id as
     * MediaSourceId and adds no container extension, unlike buildEmbyStaticStreamUrl. It throws
     * for a non-Emby session.
     */
    override fun buildDirectStreamUrl(
        session: MediaServerSession,
        itemId: String,
        playSessionId: String
    ): String {
        requireEmbySession(session)
        return buildApiUrl(
            session.serverUrl,
            listOf("Videos", itemId, "stream"),
            linkedMapOf(
                "static" to "true",
                "api_key" to session.accessToken,
                "DeviceId" to session.deviceId,
                "MediaSourceId" to itemId,
                "PlaySessionId" to playSessionId
            )
        ).toString()
    }

    /**
     * Reports the start of playback as not paused and not muted; the report is sent in the
     * background.
     */
    override fun reportPlaybackStart(
        session: MediaServerSession,
        item: MediaServerPlaybackItem,
        playSessionId: String,
        positionMs: Long
    ) {
        val body = commonPlaybackBody(item, playSessionId, positionMs)
            .put("IsPaused", false)
            .put("IsMuted", false)
        postPlaybackAsync(session, "Sessions/Playing", body)
    }

    /**
     * Sent as a TimeUpdate event that carries the current paused flag.
     */
    override fun reportPlaybackProgress(
        session: MediaServerSession,
        item: MediaServerPlaybackItem,
        playSessionId: String,
        positionMs: Long,
        paused: Boolean
    ) {
        val body = commonPlaybackBody(item, playSessionId, positionMs)
            .put("IsPaused", paused)
            .put("IsMuted", false)
            .put("EventName", "TimeUpdate")
        postPlaybackAsync(session, "Sessions/Playing/Progress", body)
    }

    /**
     * The stop body is built on its own: it has no PlayMethod, CanSeek or RepeatMode, and it adds
     * Failed.
     */
    override fun reportPlaybackStopped(
        session: MediaServerSession,
        item: MediaServerPlaybackItem,
        playSessionId: String,
        positionMs: Long,
        failed: Boolean
    ) {
        val body = JSONObject()
            .put("ItemId", item.id)
            .put("MediaSourceId", item.mediaSourceId ?: item.id)
            .put("PositionTicks", millisecondsToTicks(positionMs))
            .put("PlaySessionId", playSessionId)
            .put("Failed", failed)
        postPlaybackAsync(session, "Sessions/Playing/Stopped", body)
    }

    /**
     * Builds the fields shared by the start and progress reports. MediaSourceId falls back to the
     * item id, and a position of 1,500 ms is sent as 15,000,000 ticks.
     */
    private fun commonPlaybackBody(
        item: MediaServerPlaybackItem,
        playSessionId: String,
        positionMs: Long
    ): JSONObject = JSONObject()
        .put("ItemId", item.id)
        .put("MediaSourceId", item.mediaSourceId ?: item.id)
        .put("CanSeek", true)
        .put("PositionTicks", millisecondsToTicks(positionMs))
        .put("PlayMethod", item.playMethod)
        .put("PlaySessionId", playSessionId)
        .put("RepeatMode", "RepeatNone")

    /**
     * Sends a playback report without waiting. A non-Emby session is skipped silently, and enqueue
     * hands the call to OkHttp's dispatcher threads, so the caller is never blocked.
     */
    private fun postPlaybackAsync(
        session: MediaServerSession,
        path: String,
        body: JSONObject
    ) {
        if (session.provider != MediaServerProviderType.EMBY) return
        try {
            // normaliseServerUrl can throw here for a bad server URL; the catch below absorbs it.
            val request = authenticatedRequestBuilder(session, "${apiBase(session.serverUrl)}/$path")
                .post(body.toString().toRequestBody(jsonMediaType))
                .build()
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) = Unit

                override fun onResponse(call: Call, response: Response) {
                    // Closing the response hands its connection back to the client's pool; the
                    // body is never read.
                    response.close()
                }
            })
        } catch (_: Exception) {
            // Playback reporting failures are ignored.
        }
    }

    /**
     * Turns one JSON item into a media item. Id, Name and Type are all required, and Type is
     * matched without regard to case. Episodes, music videos and plain videos all map to VIDEO,
     * and any other type returns null.
     */
    internal fun parseMediaItem(item: JSONObject): MediaServerMediaItem? {
        val id = cleanString(item.optString("Id")) ?: return null
        val name = cleanString(item.optString("Name")) ?: return null
        val type = cleanString(item.optString("Type"))?.lowercase() ?: return null
        val kind = when (type) {
            "movie" -> MediaServerMediaKind.MOVIE
            "series" -> MediaServerMediaKind.SERIES
            "episode", "musicvideo", "video" -> MediaServerMediaKind.VIDEO
            else -> return null
        }

        val imageTags = item.optJSONObject("ImageTags")
        // Only the first backdrop tag is kept; an empty array gives null.
        val backdropImageTag = item.optJSONArray("BackdropImageTags")

            ?.takeIf { it.length() > 0 }
            ?.optString(0)

        // Without a UserData object, played and favourite default to false and the position to 0.
        val userData = item.optJSONObject("UserData")

        return MediaServerMediaItem(
            id = id,
            name = name,
            kind = kind,
            overview = nullableString(item, "Overview"),
            productionYear = readPositiveInt(item, "ProductionYear"),
            communityRating = readDouble(item, "CommunityRating"),
            runTimeTicks = readPositiveLong(item, "RunTimeTicks"),
            primaryImageTag = cleanString(imageTags?.optString("Primary")),
            backdropImageTag = backdropImageTag?.let { cleanString(it) },
            played = userData?.optBoolean("Played", false) ?: false,
            playbackPositionTicks = userData?.optLong("PlaybackPositionTicks", 0L) ?: 0L,
            favourite = userData?.optBoolean("IsFavorite", false) ?: false,
            genres = parseStringArray(item.optJSONArray("Genres"))
            ,
            seriesName = nullableString(item, "SeriesName"),
            seasonNumber = readPositiveInt(item, "ParentIndexNumber"),
            episodeNumber = readPositiveInt(item, "IndexNumber")
        )
    }

    /**
     * Parses seasons, skipping entries without an Id or Name. A missing IndexNumber falls back to
     * the entry's position plus one, so the third entry becomes 3. sortedBy is stable, and a
     * season with IndexNumber 0 sorts first.
     */
    internal fun parseSeasonsResponse(body: String): List<MediaServerSeason> {
        val items = JSONObject(body).optJSONArray("Items") ?: JSONArray()
        return buildList {
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: continue
                val seasonId = cleanString(item.optString("Id")) ?: continue
                val seasonName = cleanString(item.optString("Name")) ?: continue
                val imageTags = item.optJSONObject("ImageTags")

                add(MediaServerSeason(
                    id = seasonId,
                    name = seasonName,
                    indexNumber = item.optInt("IndexNumber", index + 1),
                    primaryImageTag = cleanString(imageTags?.optString("Primary"))
                ))
            }
        }.sortedBy { it.indexNumber }
    }

    /**
     * Parses episodes with the same Id, Name and IndexNumber rules as seasons. A missing season
     * number becomes 0, and a missing Primary tag falls back to SeriesPrimaryImageTag.
     */
    internal fun parseEpisodesResponse(body: String): List<MediaServerEpisode> {
        val items = JSONObject(body).optJSONArray("Items") ?: JSONArray()
        return buildList {
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: continue
                val episodeId = cleanString(item.optString("Id")) ?: continue
                val episodeName = cleanString(item.optString("Name")) ?: continue
                val imageTags = item.optJSONObject("ImageTags")
                val userData = item.optJSONObject("UserData")

                add(MediaServerEpisode(
                    id = episodeId,
                    name = episodeName,
                    indexNumber = item.optInt("IndexNumber", index + 1),
                    seasonNumber = item.optInt("ParentIndexNumber", 0),
                    overview = nullableString(item, "Overview"),
                    runTimeTicks = readPositiveLong(item, "RunTimeTicks"),
                    primaryImageTag = cleanString(imageTags?.optString("Primary")) ?: cleanString(item.optString("SeriesPrimaryImageTag")),
                    played = userData?.optBoolean("Played", false) ?: false,
                    playbackPositionTicks = userData?.optLong("PlaybackPositionTicks", 0L) ?: 0L
                ))
            }
        }.sortedBy { it.indexNumber }
    }

    /**
     * Parses a resume entry. Type is kept as raw text and defaults to "Video", the image type is
     * always "Primary", and SeriesName goes through cleanString, so a literal "null" is dropped.
     */
    internal fun parseResumeItem(item: JSONObject): MediaServerResumeItem? {
        val id = cleanString(item.optString("Id")) ?: return null
        val name = cleanString(item.optString("Name")) ?: return null
        val type = cleanString(item.optString("Type")) ?: "Video"
        val imageTags = item.optJSONObject("ImageTags")
        val backdropImageTag = item.optJSONArray("BackdropImageTags")

            ?.takeIf { it.length() > 0 }
            ?.optString(0)

        val userData = item.optJSONObject("UserData")

        return MediaServerResumeItem(
            id = id,
            name = name,
            type = type,
            seriesName = cleanString(item.optString("SeriesName")),
            seasonNumber = readPositiveInt(item, "ParentIndexNumber"),
            episodeNumber = readPositiveInt(item, "IndexNumber"),
            imageType = "Primary",
            imageTag = cleanString(imageTags?.optString("Primary")),
            backdropImageTag = backdropImageTag?.let { cleanString(it) },
            playbackPositionTicks = userData?.optLong("PlaybackPositionTicks", 0L) ?: 0L,
            runTimeTicks = readPositiveLong(item, "RunTimeTicks")
        )
    }

    /**
     * The type is normalised by dropping case, spaces, underscores and hyphens, so "Box_Sets" and
     * "box-set" both match. A null or blank type matches only when the library is named
     * "Collections" in any case.
     */
    internal fun isCollectionVirtualLibrary(collectionType: String?, libraryName: String?): Boolean {
        val normalised = collectionType?.trim()
            ?.lowercase()
            ?.replace(" ", "")
            ?.replace("_", "")
            ?.replace("-", "")

        return normalised in setOf("boxsets", "boxset", "collections", "collection") ||

            normalised.isNullOrBlank() && libraryName.equals("Collections", ignoreCase = true)
    }

    /**
     * Uses the same normalisation, so "TV_Shows" becomes "tvshows". The name is consulted only for
     * an unrecognised type: "Movies" must match exactly, while a name containing "TV Shows", such
     * as "Kids TV Shows", is enough for TV_SHOWS. "My Movies" falls through to OTHER.
     */
    internal fun mapLibraryType(collectionType: String?, libraryName: String): MediaServerLibraryType {
        val normalised = collectionType?.trim()?.lowercase()?.replace(" ", "")?.replace("_", "")?.replace("-", "")
        return when (normalised) {
            "movies", "movie" -> MediaServerLibraryType.MOVIES
            "tvshows", "shows", "tvshow" -> MediaServerLibraryType.TV_SHOWS
            "mixed" -> MediaServerLibraryType.MIXED
            "musicvideos", "musicvideo" -> MediaServerLibraryType.MUSIC_VIDEOS
            "homevideos", "photosandvideos", "homevideosandphotos", "homevideo" -> MediaServerLibraryType.HOME_VIDEOS
            else -> when {
                libraryName.equals("Movies", true) -> MediaServerLibraryType.MOVIES
                libraryName.equals("Shows", true) || libraryName.contains("TV Shows", true) -> MediaServerLibraryType.TV_SHOWS
                else -> MediaServerLibraryType.OTHER
            }
        }
    }

    /**
     * Builds a static stream URL whose file name carries the container extension, and throws
     * IllegalArgumentException when the server URL does not parse.
     */
    internal fun buildEmbyStaticStreamUrl(
        session: MediaServerSession,
        itemId: String,
        mediaSourceId: String,
        playSessionId: String,
        container: String?
    ): String {
        // A null or blank container gives "stream", mpegts gives "stream.ts" and matroska gives
        // "stream.mkv". Any other value is appended as passed, so "mp4" gives "stream.mp4".
        val segment = when (container?.trim()?.lowercase()) {
            null, "" -> "stream"
            "mpegts" -> "stream.ts"
            "matroska" -> "stream.mkv"
            else -> "stream.$container"
        }

        return apiBase(session.serverUrl).toHttpUrlOrNull()
            ?.newBuilder()
            ?.addPathSegment("Videos")
            ?.addPathSegment(itemId)
            ?.addPathSegment(segment)
            ?.addQueryParameter("static", "true")
            ?.addQueryParameter("MediaSourceId", mediaSourceId)
            ?.addQueryParameter("PlaySessionId", playSessionId)
            ?.addQueryParameter("DeviceId", session.deviceId)
            ?.addQueryParameter("api_key", session.accessToken)
            ?.build()
            ?.toString()
            ?: throw IllegalArgumentException("The Emby server URL is not valid.")
    }

    internal fun authenticatedPlaybackUrl(session: MediaServerSession, pathOrUrl: String): String {
        val absoluteUrl = when {
            pathOrUrl.startsWith("http://", true) || pathOrUrl.startsWith("https://", true) -> pathOrUrl

            pathOrUrl.startsWith("/emby/", true) -> "${normaliseServerUrl(session.serverUrl)}$pathOrUrl"

            pathOrUrl.startsWith("/") -> "${apiBase(session.serverUrl)}$pathOrUrl"

            else -> "${apiBase(session.serverUrl)}/$pathOrUrl"
        }

        val parsed = absoluteUrl.toHttpUrlOrNull()
            ?: throw IllegalArgumentException("Emby returned an invalid playback URL.")
        // An api_key already in the query is left as it is; otherwise the session token is added.
        if (parsed.queryParameter("api_key") != null) return parsed.toString()

        return parsed.newBuilder()
            .addQueryParameter("api_key", session.accessToken)
            .build()
            .toString()
    }

    /**
     * Makes an unauthenticated GET to System/Info/Public and throws on a non-2xx status or a blank
     * body. The JSONObject call throws for a body that is not JSON, such as an HTML page. The
     * parsed object itself is discarded.
     */
    internal fun checkServer(serverUrl: String) {
        val request = Request.Builder()
            .url("${apiBase(serverUrl)}/System/Info/Public")
            .header("Accept", "application/json")
            .get()
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw Exception("BelvaLin could not connect to an Emby server at that address.")
            }

            val body = response.body.string()
            if (body.isBlank()) {

                throw Exception("The Emby server returned an empty response.")
            }
            JSONObject(body)
        }
    }

    /**
     * Sends the token twice, in X-Emby-Token and as Token inside X-Emby-Authorization. It returns
     * the builder so the caller can choose the HTTP method.
     */
    internal fun authenticatedRequestBuilder(session: MediaServerSession, url: String): Request.Builder {
        return Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("X-Emby-Token", session.accessToken)
            .header(
                "X-Emby-Authorization",
                buildAuthorizationHeader(
                    deviceId = session.deviceId,
                    userId = session.userId,
                    accessToken = session.accessToken
                )
            )
    }

    /**
     * Holds the status code and body text taken from a response, so the response can be closed
     * before the body is parsed.
     */
    internal data class EmbyHttpResult(
        val code: Int,
        val body: String
    )

    /**
     * Does not check the status; every caller compares code with 200..299 itself.
     */
    internal fun executeAuthenticatedGet(
        session: MediaServerSession,
        url: HttpUrl
    ): EmbyHttpResult {
        val request = authenticatedRequestBuilder(session, url.toString())
            .get()
            .build()
        return client.newCall(request).execute().use { response ->
            EmbyHttpResult(response.code, response.body.string())
        }
    }

    /**
     * Each path segment and query value is percent-encoded, so an id containing "/" stays one
     * segment. normaliseServerUrl can throw IllegalArgumentException before the elvis is reached.
     */
    internal fun buildApiUrl(
        serverUrl: String,
        pathSegments: List<String>,
        queryParameters: Map<String, String> = emptyMap()
    ): HttpUrl = apiBase(serverUrl).toHttpUrlOrNull()
        ?.newBuilder()
        ?.apply {
            pathSegments.forEach(::addPathSegment)
            queryParameters.forEach { (name, value) ->
                addQueryParameter(name, value)
            }
        }
        ?.build()
        ?: throw IllegalArgumentException("The Emby server URL is not valid.")

    internal fun apiBase(serverUrl: String): String = "${normaliseServerUrl(serverUrl)}/emby"

    internal fun normaliseServerUrl(serverUrl: String): String {
        var value = serverUrl.trim().trimEnd('/')
        if (!value.startsWith("http://", true) && !value.startsWith("https://", true)) {

            value = "http://$value"
        }
        if (value.endsWith("/emby", true)) {
            value = value.dropLast(5).trimEnd('/')
        }
        // require throws IllegalArgumentException when the result still does not parse as an HTTP
        // URL.
        require(value.toHttpUrlOrNull() != null) { "The Emby server URL is not valid." }
        return value
    }

    /**
     * Builds the header as: Emby UserId="u1", Client="BelvaLin", Device="Windows Desktop",
     * DeviceId="d1", Version="0.2.0-beta", Token="t1". UserId is inserted first and Token appended
     * last. Either one is left out when it is null or blank, as it is before sign-in.
     */
    internal fun buildAuthorizationHeader(deviceId: String, userId: String?, accessToken: String?): String {
        val values = mutableListOf(
            "Client=\"$CLIENT_NAME\"",
            "Device=\"$DEVICE_NAME\"",
            "DeviceId=\"$deviceId\"",
            "Version=\"$CLIENT_VERSION\""
        )
        userId?.takeIf { it.isNotBlank() }?.let { values.add(0, "UserId=\"$it\"") }

        accessToken?.takeIf { it.isNotBlank() }?.let { values.add("Token=\"$it\"") }
        return "Emby ${values.joinToString(", ")}"
    }

    /**
     * Throws IllegalArgumentException for a session created by another provider.
     */
    internal fun requireEmbySession(session: MediaServerSession) {
        require(session.provider == MediaServerProviderType.EMBY) { "This session is not an Emby session." }
    }

    /**
     * 401 and 403 give the same session message whatever the operation; other codes name the
     * operation, as in "Emby could not load seasons (HTTP 500)."
     */
    internal fun embyHttpMessage(operation: String, responseCode: Int): String = when (responseCode) {
        401, 403 -> "The saved Emby session is no longer authorised."
        404 -> "Emby could not $operation because the requested endpoint was not found."
        else -> "Emby could not $operation (HTTP $responseCode)."
    }

    /**
     * Builds a direct-play summary from the source's VideoCodec, or else from the Codec of the
     * first stream of type Video. The codec is uppercased, so "hevc" gives "Windows mpv • HEVC".
     * With no codec it returns null, and supported is always true.
     */
    private fun embyVideoDecision(source: JSONObject): DesktopVideoDecision? {
        val streams = source.optJSONArray("MediaStreams")
        val videoStream = (0 until (streams?.length() ?: 0))
            .mapNotNull { streams?.optJSONObject(it) }
            .firstOrNull { it.optString("Type").equals("Video", ignoreCase = true) }

        val codec = firstNonBlank(
            source.optString("VideoCodec").let(::cleanString),
            videoStream?.optString("Codec")?.let(::cleanString)
        )?.uppercase() ?: return null

        return DesktopVideoDecision(supported = true, summary = "Windows mpv • $codec")
    }

    /**
     * A null array gives an empty list; blank entries and literal "null" strings are skipped.
     */
    private fun parseStringArray(array: JSONArray?): List<String> = buildList {
        for (index in 0 until (array?.length() ?: 0)) {

            cleanString(array?.optString(index))?.let(::add)
        }
    }

    /**
     * A missing key, a JSON null, a value that is not a number (read as 0), zero or a negative
     * number all give null.
     */
    private fun readPositiveLong(json: JSONObject, key: String): Long? = json.takeIf { it.has(key) && !it.isNull(key) }?.optLong(key, 0L)
            ?.takeIf { it > 0L }

    /**
     * Follows the same rules as readPositiveLong, so a ProductionYear of 0 or an IndexNumber of 0
     * becomes null.
     */
    private fun readPositiveInt(json: JSONObject, key: String): Int? = json.takeIf { it.has(key) && !it.isNull(key) }?.optInt(key, 0)
            ?.takeIf { it > 0 }

    /**
     * optDouble gives NaN for a value that is not a number, and that becomes null. Zero and
     * negative ratings are kept.
     */
    private fun readDouble(json: JSONObject, key: String): Double? = json.takeIf { it.has(key) && !it.isNull(key) }?.optDouble(key)
            ?.takeIf { !it.isNaN() }

    /**
     * The isNull check stops a JSON null from being read as the text "null".
     */
    private fun nullableString(json: JSONObject, key: String): String? = json
        .takeIf { it.has(key) && !it.isNull(key) }
        ?.optString(key)
        ?.let(::cleanString)

    /**
     * Trims the value and rejects blanks and a literal "null" in any case: " NULL " gives null,
     * and " Dune " gives "Dune".
     */
    internal fun cleanString(value: String?): String? = value
        ?.trim()
        ?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }

    /**
     * Returns the first value that is not null or blank, untrimmed, or null when every value is
     * blank.
     */
    internal fun firstNonBlank(vararg values: String?): String? = values.firstOrNull { !it.isNullOrBlank() }

    /**
     * Negative positions become 0; one millisecond is 10,000 ticks, so 2,500 ms is 25,000,000
     * ticks.
     */
    private fun millisecondsToTicks(positionMs: Long): Long = positionMs.coerceAtLeast(0L) * 10_000L
}
