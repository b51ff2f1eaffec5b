package uk.co.belvalin.desktop.core

import uk.co.belvalin.desktop.data.iptv.BelvaLinDesktopSettingsStore
import uk.co.belvalin.desktop.data.iptv.BelvaLinIptvCategorySection
import uk.co.belvalin.desktop.data.iptv.BelvaLinIptvCategoryStore
import uk.co.belvalin.desktop.data.iptv.applyBelvaLinIptvCategoryPreferences
import uk.co.belvalin.desktop.data.iptv.BelvaLinIptvStateStore
import uk.co.belvalin.desktop.data.iptv.WindowsSecureCredentialStore
import uk.co.belvalin.desktop.data.iptv.XtreamContentRepository
import uk.co.belvalin.desktop.data.iptv.XtreamSession
import uk.co.belvalin.desktop.data.mediaserver.MediaServerClient
import uk.co.belvalin.desktop.player.MediaPlayerEngine
import uk.co.belvalin.desktop.player.PlayerStatus
import uk.co.belvalin.desktop.player.WindowsMpvPlayerEngine

class BelvaLinDesktopState {

    private val playerEngine: MediaPlayerEngine = WindowsMpvPlayerEngine()

    private fun reportMediaServerPlaybackStopped() {
        // Reports only for media server playback with a server session, item and play session ID;
        // otherwise it returns without reporting.
        val session = playbackSession ?: return
        if (session.type != DesktopPlaybackType.MEDIA_SERVER) return
        val serverSession = mediaServerSession ?: return
        val item = session.mediaServerItem ?: return
        val playSessionId = session.mediaServerPlaySessionId ?: return
        val playerState = playerEngine.state
        MediaServerClient.reportPlaybackStopped(
            serverSession,
            item,
            playSessionId,
            playerState.positionMs,
            playerState.status == PlayerStatus.ERROR
        )
    }

    fun disconnectIptv() {
        // Only IPTV playback is stopped; media server playback keeps running.
        val current = playbackSession
        if (current != null && current.type != DesktopPlaybackType.MEDIA_SERVER) {
            stopPlayback()
        }
        WindowsSecureCredentialStore.clear()
        XtreamContentRepository.clearMemory()
        clearCatalogueState(clearSession = true)
        setSavedIptvAccounts(emptyList())
        setActiveIptvAccountId(null)
        setIptvSwitchingAccountId(null)
        setIptvAccountActionError(null)
        setIptvError(null)
        setIptvProgress(null)
        setIptvLoading(false)
    }

    fun clearIptvAccountActionError() {
        setIptvAccountActionError(null)
    }

    fun clearIptvError() {
        setIptvError(null)
    }

    private suspend fun loadCatalogueViews(session: XtreamSession) {
        setRecentChannels(BelvaLinIptvStateStore.loadRecentChannels(session))
        // Each getOrThrow aborts the rest of this load on failure, so recent channels may already
        // be replaced while the category lists and selections keep their old values.
        allLiveCategories = XtreamContentRepository.getLiveCategories(session).getOrThrow()
        allMovieCategories = XtreamContentRepository.getMovieCategories(session).getOrThrow()
        allSeriesCategories = XtreamContentRepository.getSeriesCategories(session).getOrThrow()
        // Must run before the selections below, which are checked against the filtered lists
        // rather than the full ones.
        applyCategoryPreferences()
        // Favourites must be refreshed before the movie and series selections, which test whether
        // they are empty.
        refreshFavourites(session)

        selectedIptvCategoryId = keepOrFirst(selectedIptvCategoryId, iptvCategories)
        selectedMovieCategoryId = when (val current = selectedMovieCategoryId) {
            null -> {
                when {
                    // With no previous selection, continue watching wins over favourites, which
                    // wins over the first category.
                    movieInProgressIds().isNotEmpty() -> "__belvalin_continue_watching_movies__"
                    favouriteMovies.isNotEmpty() -> "__belvalin_favourite_movies__"
                    else -> keepOrFirst(null, movieCategories)
                }
            }
            "__belvalin_favourite_movies__" -> {
                // A sentinel selection is kept only while its backing list is non-empty; otherwise
                // it falls back to the first movie category.
                if (favouriteMovies.isNotEmpty()) "__belvalin_favourite_movies__"
                else keepOrFirst(null, movieCategories)
            }
            "__belvalin_continue_watching_movies__" -> {
                if (movieInProgressIds().isNotEmpty()) "__belvalin_continue_watching_movies__"
                else keepOrFirst(null, movieCategories)
            }
            else -> keepOrFirst(current, movieCategories)
        }
        selectedSeriesCategoryId = when (val current = selectedSeriesCategoryId) {
            null -> if (favouriteSeries.isNotEmpty()) "__belvalin_favourite_series__"
            else keepOrFirst(null, seriesCategories)
            "__belvalin_favourite_series__" -> {
                if (favouriteSeries.isNotEmpty()) "__belvalin_favourite_series__"
                else keepOrFirst(null, seriesCategories)
            }
            else -> keepOrFirst(current, seriesCategories)
        }

        // Restore the last watched channel when both settings allow it.
        if (rememberLastChannel && restoreLastChannel) {
            // This runs after keepOrFirst so a saved category overrides it, but only if that
            // category is still in the filtered list.
            val categoryId = BelvaLinDesktopSettingsStore.loadLastChannelCategoryId()
            val streamId = BelvaLinDesktopSettingsStore.loadLastChannelStreamId()
            if (categoryId != null && iptvCategories.any { category -> category.id == categoryId }) {
                selectedIptvCategoryId = categoryId
            }
            if (streamId != null) setRequestedLiveChannelId(streamId)
        }

        val liveCategoryId = selectedIptvCategoryId
        setLiveStreams(
            if (liveCategoryId == null) emptyList()
            else XtreamContentRepository.getLiveStreams(session, liveCategoryId).getOrThrow()
        )

        val movieCategoryId = selectedMovieCategoryId
        setMovies(
            when (movieCategoryId) {
                "__belvalin_favourite_movies__" -> favouriteMovies
                "__belvalin_continue_watching_movies__" -> {
                    val inProgress = movieInProgressIds()
                    // Continue watching has no category of its own, so the full movie list is
                    // fetched and narrowed to in-progress IDs.
                    XtreamContentRepository.getAllMovies(session).getOrThrow()
                        .filter { movie -> movie.id in inProgress }
                }
                null -> emptyList()
                else -> XtreamContentRepository.getMovies(session, movieCategoryId).getOrThrow()
            }
        )

        val seriesCategoryId = selectedSeriesCategoryId
        setSeries(
            when (seriesCategoryId) {
                "__belvalin_favourite_series__" -> favouriteSeries
                null -> emptyList()
                else -> XtreamContentRepository.getSeries(session, seriesCategoryId).getOrThrow()
            }
        )
    }

    private fun applyCategoryPreferences() {
        // Without a session the filtered lists keep their previous contents.
        val session = iptvSession ?: return

        iptvCategories = applyBelvaLinIptvCategoryPreferences(
            allLiveCategories,
            BelvaLinIptvCategoryStore.load(session, BelvaLinIptvCategorySection.LIVE_TV)
        )
        movieCategories = applyBelvaLinIptvCategoryPreferences(
            allMovieCategories,
            BelvaLinIptvCategoryStore.load(session, BelvaLinIptvCategorySection.MOVIES)
        )
        seriesCategories = applyBelvaLinIptvCategoryPreferences(
            allSeriesCategories,
            BelvaLinIptvCategoryStore.load(session, BelvaLinIptvCategorySection.SERIES)
        )
    }

}
