package uk.co.belvalin.desktop.core

import java.util.concurrent.CancellationException
import uk.co.belvalin.desktop.data.iptv.BelvaLinIptvCategorySection
import uk.co.belvalin.desktop.data.iptv.BelvaLinIptvStateStore
import uk.co.belvalin.desktop.data.iptv.XtreamCategory
import uk.co.belvalin.desktop.data.iptv.XtreamContentRepository
import uk.co.belvalin.desktop.data.iptv.XtreamSession

/**
 * Holds the state the desktop screens read, together with the IPTV loading steps that fill it.
 */
class BelvaLinDesktopState {

    /** Re-applies the category preferences and reloads the selected category of [section]. */
    private suspend fun applyCategoryPreferencesAndReload(
        session: XtreamSession,
        section: BelvaLinIptvCategorySection,
    ) {
        applyCategoryPreferences()
        when (section) {
            BelvaLinIptvCategorySection.LIVE_TV -> {
                // The kept id is checked against the category list as it stands after
                // applyCategoryPreferences; if it is gone, the first remaining category is
                // selected.
                selectedIptvCategoryId = keepOrFirst(selectedIptvCategoryId, iptvCategories)
                val categoryId = selectedIptvCategoryId
                // No categories gives a null id, so nothing is fetched and the list is emptied.
                liveStreams = if (categoryId != null) {
                    // A failed fetch throws out of this method, while a null result becomes an
                    // empty list.
                    XtreamContentRepository.getLiveStreams(session, categoryId).getOrThrow().orEmpty()
                } else {
                    emptyList()
                }
            }
            BelvaLinIptvCategorySection.MOVIES -> {
                selectedMovieCategoryId = keepOrFirst(selectedMovieCategoryId, movieCategories)
                val categoryId = selectedMovieCategoryId
                movies = if (categoryId != null) {
                    XtreamContentRepository.getMovies(session, categoryId).getOrThrow().orEmpty()
                } else {
                    emptyList()
                }
            }
            BelvaLinIptvCategorySection.SERIES -> {
                selectedSeriesCategoryId = keepOrFirst(selectedSeriesCategoryId, seriesCategories)
                val categoryId = selectedSeriesCategoryId
                series = if (categoryId != null) {
                    XtreamContentRepository.getSeries(session, categoryId).getOrThrow().orEmpty()
                } else {
                    emptyList()
                }
            }
        }
    }

    /** Rebuilds the cross-category favourite shelves from the remembered ids. */
    private suspend fun refreshFavourites(session: XtreamSession) {
        favouriteChannelIds = BelvaLinIptvStateStore.loadFavouriteChannelIds(session)
        favouriteMovieIds = BelvaLinIptvStateStore.loadFavouriteMovieIds(session)
        favouriteSeriesIds = BelvaLinIptvStateStore.loadFavouriteSeriesIds(session)

        // Unlike the category reload, a failed full-list fetch only leaves that shelf empty; the
        // remembered ids are still kept.
        val allLive = XtreamContentRepository.getAllLiveStreams(session).getOrElse { emptyList() }
        val allMovies = XtreamContentRepository.getAllMovies(session).getOrElse { emptyList() }
        val allSeries = XtreamContentRepository.getAllSeries(session).getOrElse { emptyList() }

        // Shelves follow catalogue order, not favourite order, and ids missing from the catalogue
        // are silently dropped.
        favouriteChannels = allLive.filter { favouriteChannelIds.contains(it.id) }
        favouriteMovies = allMovies.filter { favouriteMovieIds.contains(it.id) }
        favouriteSeries = allSeries.filter { favouriteSeriesIds.contains(it.id) }
    }

    /**
     * Runs [block] while showing [message] as progress. A failure becomes the IPTV error text;
     * cancellation is passed on. Loading state is always cleared afterwards.
     */
    private suspend fun loadSection(message: String, block: suspend () -> Unit) {
        iptvLoading = true
        iptvProgress = message
        // Clears any earlier error so it is not shown during a new load.
        iptvError = null
        try {
            block()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (throwable: Throwable) {
            iptvError = friendlyMessage(throwable)
        } finally {
            // Runs on success, failure and cancellation alike, so the progress text never outlives
            // the load.
            iptvProgress = null
            iptvLoading = false
        }
    }

    /** Keeps [currentId] while it still names one of [categories], otherwise takes the first one. */
    private fun keepOrFirst(
        currentId: String?,
        categories: List<XtreamCategory>,
    ): String? = if (currentId != null && categories.any { it.id == currentId }) {
        currentId
    } else {
        // An empty category list yields null.
        categories.firstOrNull()?.id
    }

    private fun captureIptvConnectionSnapshot(): IptvConnectionSnapshot {
        return IptvConnectionSnapshot(
            iptvSession = iptvSession,
            iptvContentStatus = iptvContentStatus,
            iptvCategories = iptvCategories,
            selectedIptvCategoryId = selectedIptvCategoryId,
            liveStreams = liveStreams,
            recentChannels = recentChannels,
            favouriteChannelIds = favouriteChannelIds,
            favouriteMovieIds = favouriteMovieIds,
            favouriteSeriesIds = favouriteSeriesIds,
            favouriteChannels = favouriteChannels,
            favouriteMovies = favouriteMovies,
            favouriteSeries = favouriteSeries,
            activeLiveStream = activeLiveStream,
            previousLiveStream = previousLiveStream,
            allLiveCategories = allLiveCategories,
            allMovieCategories = allMovieCategories,
            allSeriesCategories = allSeriesCategories,
            requestedMovie = requestedMovie,
            requestedSeries = requestedSeries,
            requestedLiveChannelId = requestedLiveChannelId,
            movieCategories = movieCategories,
            selectedMovieCategoryId = selectedMovieCategoryId,
            movies = movies,
            seriesCategories = seriesCategories,
            selectedSeriesCategoryId = selectedSeriesCategoryId,
            series = series,
        )
    }
}
