/*
 * Routes media-server operations to a provider implementation picked by
 * MediaServerProviderRegistry: from an explicit provider type at login, and from the session for
 * every later call. No state is kept here, since each call looks the provider up again, so the
 * session returned by authenticate is what ties later calls to the right provider. Failures reach
 * the caller in different ways. Result-returning methods wrap them, validateSession, capabilities
 * and buildImageUrl fall back to false, default capabilities or null, and the playback reports let
 * exceptions through.
 */
package uk.co.belvalin.desktop.data.mediaserver

object MediaServerClient {
    /**
     * Only the registry lookup sits inside runCatching. A lookup failure becomes a failed Result,
     * while the provider's own authenticate Result is returned as-is and an exception it throws is
     * not caught here. Without an explicit type, JELLYFIN is used.
     */
    suspend fun authenticate(
        serverUrl: String,
        username: String,
        password: String,
        deviceId: String,
        provider: MediaServerProviderType = MediaServerProviderType.JELLYFIN,
    ): Result<MediaServerSession> =
        runCatching { MediaServerProviderRegistry.providerFor(provider) }
            .fold(
                onSuccess = { it.authenticate(serverUrl, username, password, deviceId) },
                onFailure = { Result.failure(it) },
            )

    /**
     * Any Throwable from the lookup or from the provider's check yields false, so callers cannot
     * tell an unsupported provider from a session the provider rejects.
     */
    suspend fun validateSession(session: MediaServerSession): Boolean =
        runCatching { MediaServerProviderRegistry.providerFor(session).validateSession(session) }
            .getOrDefault(false)

    /**
     * When no provider matches the session, a default-constructed MediaServerCapabilities is
     * returned instead of an error.
     */
    fun capabilities(session: MediaServerSession): MediaServerCapabilities =
        runCatching { MediaServerProviderRegistry.providerFor(session).capabilities }
            .getOrDefault(MediaServerCapabilities())

    /**
     * This and every other Result-returning query below goes through providerResult, so a failed
     * provider lookup shows up as a failed Result, not an exception.
     */
    suspend fun getLibraries(session: MediaServerSession): Result<List<MediaServerLibrary>> =
        providerResult(session) { it.getLibraries(session) }

    suspend fun getLibraryItems(
        session: MediaServerSession,
        library: MediaServerLibrary,
    ): Result<List<MediaServerMediaItem>> =
        providerResult(session) { it.getLibraryItems(session, library) }

    suspend fun getCollections(session: MediaServerSession): Result<List<MediaServerCollection>> =
        providerResult(session) { it.getCollections(session) }

    suspend fun getCollectionItems(
        session: MediaServerSession,
        collection: MediaServerCollection,
    ): Result<List<MediaServerMediaItem>> =
        providerResult(session) { it.getCollectionItems(session, collection) }

    /**
     * The default limits (200 here, 80 for recently added and next up, 40 for continue watching)
     * are passed to the provider unchanged; any clamping is left to it.
     */
    suspend fun getFavourites(
        session: MediaServerSession,
        limit: Int = 200,
    ): Result<List<MediaServerMediaItem>> =
        providerResult(session) { it.getFavourites(session, limit) }

    suspend fun setFavourite(
        session: MediaServerSession,
        itemId: String,
        favourite: Boolean,
    ): Result<Unit> =
        providerResult(session) { it.setFavourite(session, itemId, favourite) }

    suspend fun getRecentlyAdded(
        session: MediaServerSession,
        limit: Int = 80,
    ): Result<List<MediaServerMediaItem>> =
        providerResult(session) { it.getRecentlyAdded(session, limit) }

    suspend fun getNextUp(
        session: MediaServerSession,
        limit: Int = 80,
    ): Result<List<MediaServerMediaItem>> =
        providerResult(session) { it.getNextUp(session, limit) }

    suspend fun getPlaylists(session: MediaServerSession): Result<List<MediaServerPlaylist>> =
        providerResult(session) { it.getPlaylists(session) }

    suspend fun getPlaylistItems(
        session: MediaServerSession,
        playlist: MediaServerPlaylist,
    ): Result<List<MediaServerMediaItem>> =
        providerResult(session) { it.getPlaylistItems(session, playlist) }

    suspend fun getContinueWatching(
        session: MediaServerSession,
        limit: Int = 40,
    ): Result<List<MediaServerResumeItem>> =
        providerResult(session) { it.getContinueWatching(session, limit) }

    suspend fun getSeasons(
        session: MediaServerSession,
        seriesId: String,
    ): Result<List<MediaServerSeason>> =
        providerResult(session) { it.getSeasons(session, seriesId) }

    suspend fun getEpisodes(
        session: MediaServerSession,
        seriesId: String,
        seasonId: String,
    ): Result<List<MediaServerEpisode>> =
        providerResult(session) { it.getEpisodes(session, seriesId, seasonId) }

    suspend fun search(
        session: MediaServerSession,
        query: String,
    ): Result<List<MediaServerMediaItem>> =
        providerResult(session) { it.search(session, query) }

    /**
     * Returns null when the lookup or the provider's URL building throws. The defaults "Primary",
     * 600 and 90 are forwarded as given.
     */
    fun buildImageUrl(
        session: MediaServerSession,
        itemId: String,
        imageType: String = "Primary",
        imageTag: String? = null,
        maxWidth: Int = 600,
        quality: Int = 90,
    ): String? =
        runCatching {
            MediaServerProviderRegistry.providerFor(session)
                .buildImageUrl(session, itemId, imageType, imageTag, maxWidth, quality)
        }.getOrNull()

    suspend fun resolvePlaybackSource(
        session: MediaServerSession,
        itemId: String,
        playSessionId: String,
    ): Result<MediaServerPlaybackSource> =
        providerResult(session) { it.resolvePlaybackSource(session, itemId, playSessionId) }

    /**
     * The three report methods are not suspending and catch nothing, so a failed lookup or a
     * provider exception propagates to the caller.
     */
    fun reportPlaybackStart(
        session: MediaServerSession,
        item: MediaServerPlaybackItem,
        playSessionId: String,
        positionMs: Long,
    ) {
        MediaServerProviderRegistry.providerFor(session)
            .reportPlaybackStart(session, item, playSessionId, positionMs)
    }

    fun reportPlaybackProgress(
        session: MediaServerSession,
        item: MediaServerPlaybackItem,
        playSessionId: String,
        positionMs: Long,
        paused: Boolean,
    ) {
        MediaServerProviderRegistry.providerFor(session)
            .reportPlaybackProgress(session, item, playSessionId, positionMs, paused)
    }

    /**
     * failed defaults to false, so a normal stop needs no extra argument.
     */
    fun reportPlaybackStopped(
        session: MediaServerSession,
        item: MediaServerPlaybackItem,
        playSessionId: String,
        positionMs: Long,
        failed: Boolean = false,
    ) {
        MediaServerProviderRegistry.providerFor(session)
            .reportPlaybackStopped(session, item, playSessionId, positionMs, failed)
    }

    // Runs a provider call, turning any exception into a failed Result.
    private suspend fun <T> providerResult(
        session: MediaServerSession,
        block: suspend (MediaServerProvider) -> Result<T>,
    ): Result<T> =
        try {
            // The lookup is inside the try, so a session with no matching provider ends as a
            // failed Result.
            val provider = MediaServerProviderRegistry.providerFor(session)
            // A failed Result returned by the provider passes through untouched; only thrown
            // exceptions are wrapped.
            block(provider)
        } catch (e: Exception) {
            // Catches Exception rather than Throwable, so Errors still propagate to the caller.
            Result.failure(e)
        }
}
