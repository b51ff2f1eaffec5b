/*
 * Defines the contract each media server back end fulfils. authenticate produces a
 * MediaServerSession, and every other method takes that session. Browse, search and playback calls
 * return Result, so errors come back as values rather than being thrown. Many optional features
 * have defaults: the list methods return an empty success, and setFavourite returns a failure, so
 * a provider overrides only what it supports.
 */
package uk.co.belvalin.desktop.data.mediaserver

interface MediaServerProvider {
    val type: MediaServerProviderType
    /**
     * The getter builds a new MediaServerCapabilities on each read unless a provider overrides it.
     */
    val capabilities: MediaServerCapabilities get() = MediaServerCapabilities()

    suspend fun authenticate(serverUrl: String, username: String, password: String, deviceId: String): Result<MediaServerSession>
    suspend fun validateSession(session: MediaServerSession): Boolean
    suspend fun getLibraries(session: MediaServerSession): Result<List<MediaServerLibrary>>
    suspend fun getLibraryItems(session: MediaServerSession, library: MediaServerLibrary): Result<List<MediaServerMediaItem>>
    /**
     * An empty success here means a provider that lacks collections looks the same as a server
     * that has none.
     */
    suspend fun getCollections(session: MediaServerSession): Result<List<MediaServerCollection>> = Result.success(emptyList())
    suspend fun getCollectionItems(
        session: MediaServerSession,
        collection: MediaServerCollection,
    ): Result<List<MediaServerMediaItem>> = Result.success(emptyList())
    suspend fun getFavourites(session: MediaServerSession, limit: Int = 200): Result<List<MediaServerMediaItem>> =
        Result.success(emptyList())
    /**
     * Unlike the list defaults, this returns a failure carrying UnsupportedOperationException, so
     * callers can tell that the feature is missing.
     */
    suspend fun setFavourite(session: MediaServerSession, itemId: String, favourite: Boolean): Result<Unit> =
        Result.failure(UnsupportedOperationException("Favourites are not supported by this Media Server provider."))
    suspend fun getRecentlyAdded(session: MediaServerSession, limit: Int = 80): Result<List<MediaServerMediaItem>> =
        Result.success(emptyList())
    suspend fun getNextUp(session: MediaServerSession, limit: Int = 80): Result<List<MediaServerMediaItem>> =
        Result.success(emptyList())
    suspend fun getPlaylists(session: MediaServerSession): Result<List<MediaServerPlaylist>> =
        Result.success(emptyList())
    suspend fun getPlaylistItems(
        session: MediaServerSession,
        playlist: MediaServerPlaylist,
    ): Result<List<MediaServerMediaItem>> = Result.success(emptyList())
    /**
     * This method, getSeasons, getEpisodes and search have no default, so every provider must
     * implement them.
     */
    suspend fun getContinueWatching(session: MediaServerSession, limit: Int = 40): Result<List<MediaServerResumeItem>>
    suspend fun getSeasons(session: MediaServerSession, seriesId: String): Result<List<MediaServerSeason>>
    suspend fun getEpisodes(
        session: MediaServerSession,
        seriesId: String,
        seasonId: String,
    ): Result<List<MediaServerEpisode>>
    suspend fun search(session: MediaServerSession, query: String): Result<List<MediaServerMediaItem>>

    /**
     * The result is nullable, so a provider may return no URL at all.
     */
    fun buildImageUrl(
        session: MediaServerSession,
        itemId: String,
        imageType: String = "Primary",
        imageTag: String? = null,
        maxWidth: Int = 600,
        quality: Int = 90,
    ): String?

    fun buildDirectStreamUrl(session: MediaServerSession, itemId: String, playSessionId: String): String

    // By default the item is played directly from the stream URL.
    suspend fun resolvePlaybackSource(
        session: MediaServerSession,
        itemId: String,
        requestedPlaySessionId: String,
    ): Result<MediaServerPlaybackSource> = runCatching {
        // runCatching turns an exception from buildDirectStreamUrl into a failed Result. The
        // requested session id is passed through unchanged, and mediaSourceId reuses itemId.
        MediaServerPlaybackSource(
            url = buildDirectStreamUrl(session, itemId, requestedPlaySessionId),
            playSessionId = requestedPlaySessionId,
            mediaSourceId = itemId,
            playMethod = "DirectPlay",
        )
    }

    /**
     * The reporting calls neither suspend nor return a value, so callers get nothing back from
     * them.
     */
    fun reportPlaybackStart(session: MediaServerSession, item: MediaServerPlaybackItem, playSessionId: String, positionMs: Long)
    fun reportPlaybackProgress(
        session: MediaServerSession,
        item: MediaServerPlaybackItem,
        playSessionId: String,
        positionMs: Long,
        paused: Boolean,
    )

    /**
     * failed defaults to false, so callers only pass it to mark an abnormal stop.
     */
    fun reportPlaybackStopped(
        session: MediaServerSession,
        item: MediaServerPlaybackItem,
        playSessionId: String,
        positionMs: Long,
        failed: Boolean = false,
    )
}
