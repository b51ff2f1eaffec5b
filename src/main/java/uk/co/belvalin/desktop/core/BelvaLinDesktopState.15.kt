package uk.co.belvalin.desktop.core

import uk.co.belvalin.desktop.data.iptv.BelvaLinIptvCategorySection
import uk.co.belvalin.desktop.data.iptv.BelvaLinIptvCategoryStore
import uk.co.belvalin.desktop.data.iptv.BelvaLinIptvStateStore
import uk.co.belvalin.desktop.data.iptv.XtreamContentRepository
import uk.co.belvalin.desktop.data.iptv.XtreamMovie
import uk.co.belvalin.desktop.data.iptv.XtreamSeries
import uk.co.belvalin.desktop.data.iptv.XtreamStream

// This file is one excerpt of the BelvaLinDesktopState class. It covers the
// favourite toggles for channels, movies and series, and the reset of a
// category section. The members it relies on, declared in other excerpts, are:
//   val iptvSession: XtreamSession?
//   val selectedIptvCategoryId: String?
//   var liveStreams: List<XtreamStream>
//   var favouriteChannelIds: Set<String>
//   var favouriteMovieIds: Set<String>
//   var favouriteSeriesIds: Set<String>
//   var favouriteChannels: List<XtreamStream>
//   var favouriteMovies: List<XtreamMovie>
//   var favouriteSeries: List<XtreamSeries>
//   var categoryPreferencesRevision: Int
//   val movieCategories: List<XtreamCategory>
//   var selectedMovieCategoryId: String?
//   var movies: List<XtreamMovie>
//   val seriesCategories: List<XtreamCategory>
//   var selectedSeriesCategoryId: String?
//   var series: List<XtreamSeries>
//   suspend fun applyCategoryPreferencesAndReload(session: XtreamSession, section: BelvaLinIptvCategorySection)
//   suspend fun refreshFavourites(session: XtreamSession)
class BelvaLinDesktopState {
    suspend fun resetCategorySection(section: BelvaLinIptvCategorySection) {
        val activeSession = iptvSession ?: return
        BelvaLinIptvCategoryStore.resetSection(activeSession, section)
        // Bumped only after the stored section has been reset.
        categoryPreferencesRevision += 1

        applyCategoryPreferencesAndReload(activeSession, section)
    }

    fun isChannelFavourite(streamId: String): Boolean = favouriteChannelIds.contains(streamId)

    fun isMovieFavourite(movieId: String): Boolean = favouriteMovieIds.contains(movieId)

    fun isSeriesFavourite(seriesId: String): Boolean = favouriteSeriesIds.contains(seriesId)

    suspend fun toggleChannelFavourite(stream: XtreamStream): Boolean {
        // Without a session this returns false, the same as "not a favourite", so callers cannot
        // tell the two cases apart.
        val activeSession = iptvSession ?: return false
        val favourite = BelvaLinIptvStateStore.toggleFavouriteChannel(activeSession, stream.id)
        // The set follows the stored result rather than flipping locally, so it stays in step with
        // the store.
        favouriteChannelIds = if (favourite) {
            favouriteChannelIds + stream.id
        } else {
            favouriteChannelIds - stream.id
        }
        // Rebuilt from the full live-stream list, so the order follows the provider's listing. A
        // failed fetch leaves favouriteChannels empty even if IDs remain.
        favouriteChannels = XtreamContentRepository.getAllLiveStreams(activeSession)
            .getOrDefault(emptyList())
            .filter { it.id in favouriteChannelIds }

        refreshFavourites(activeSession)

        // Unlike movies and series, the channel favourites view stays selected even when empty and
        // simply shows an empty list.
        if (selectedIptvCategoryId == "__belvalin_favourite_channels__") {
            liveStreams = favouriteChannels
        }

        return favourite
    }

    suspend fun toggleMovieFavourite(movie: XtreamMovie): Boolean {
        val activeSession = iptvSession ?: return false
        val favourite = BelvaLinIptvStateStore.toggleFavouriteMovie(activeSession, movie.id)
        favouriteMovieIds = if (favourite) {
            favouriteMovieIds + movie.id
        } else {
            favouriteMovieIds - movie.id
        }
        favouriteMovies = XtreamContentRepository.getAllMovies(activeSession)
            .getOrDefault(emptyList())
            .filter { it.id in favouriteMovieIds }

        refreshFavourites(activeSession)

        if (selectedMovieCategoryId == "__belvalin_favourite_movies__") {
            if (favouriteMovies.isNotEmpty()) {
                movies = favouriteMovies
            } else {
                // When the last favourite movie is removed while the favourites category is shown,
                // the view falls back to the first real category. If there are no categories, the
                // selection becomes null and the movie list is empty.
                selectedMovieCategoryId = movieCategories.firstOrNull()?.id
                movies = selectedMovieCategoryId
                    ?.let { categoryId ->
                        XtreamContentRepository.getMovies(activeSession, categoryId).getOrDefault(emptyList())
                    }
                    .orEmpty()
            }
        }

        return favourite
    }

    suspend fun toggleSeriesFavourite(show: XtreamSeries): Boolean {
        val activeSession = iptvSession ?: return false
        val favourite = BelvaLinIptvStateStore.toggleFavouriteSeries(activeSession, show.id)
        favouriteSeriesIds = if (favourite) {
            favouriteSeriesIds + show.id
        } else {
            favouriteSeriesIds - show.id
        }
        favouriteSeries = XtreamContentRepository.getAllSeries(activeSession)
            .getOrDefault(emptyList())
            .filter { it.id in favouriteSeriesIds }

        refreshFavourites(activeSession)

        if (selectedSeriesCategoryId == "__belvalin_favourite_series__") {
            if (favouriteSeries.isNotEmpty()) {
                series = favouriteSeries
            } else {
                // Same fallback as for movies: an empty favourites view switches to the first
                // series category, or to null with an empty list.
                selectedSeriesCategoryId = seriesCategories.firstOrNull()?.id
                series = selectedSeriesCategoryId
                    ?.let { categoryId ->
                        XtreamContentRepository.getSeries(activeSession, categoryId).getOrDefault(emptyList())
                    }
                    .orEmpty()
            }
        }

        return favourite
    }
}
