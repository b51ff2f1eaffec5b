package uk.co.belvalin.desktop.core

import uk.co.belvalin.desktop.data.iptv.XtreamCategory
import uk.co.belvalin.desktop.data.iptv.XtreamContentRepository
import uk.co.belvalin.desktop.data.iptv.XtreamMovie
import uk.co.belvalin.desktop.data.iptv.XtreamSeries
import uk.co.belvalin.desktop.data.iptv.XtreamSession
import uk.co.belvalin.desktop.data.iptv.XtreamStream

/**
 * Holds the desktop app's state. Its IPTV snapshot type is private, so it never leaves this class.
 * Being a data class, the snapshot compares by value and a changed copy can be made with copy(). A
 * null session, stream or request field means that item is not present.
 */
class BelvaLinDesktopState {

    // Groups the IPTV session, content status, categories, streams and favourites.
    private data class IptvConnectionSnapshot(
        val session: XtreamSession?,
        val contentStatus: XtreamContentRepository.ContentStatus?,
        val categories: List<XtreamCategory>,
        val selectedCategoryId: String?,
        val liveStreams: List<XtreamStream>,
        val recentChannels: List<XtreamStream>,
        val favouriteChannelIds: Set<String>,
        val favouriteMovieIds: Set<String>,
        val favouriteSeriesIds: Set<String>,
        val favouriteChannels: List<XtreamStream>,
        val favouriteMovies: List<XtreamMovie>,
        val favouriteSeries: List<XtreamSeries>,
        val activeLiveStream: XtreamStream?,
        val previousLiveStream: XtreamStream?,
        val allLiveCategories: List<XtreamCategory>,
        val allMovieCategories: List<XtreamCategory>,
        val allSeriesCategories: List<XtreamCategory>,
        val requestedMovie: XtreamMovie?,
        val requestedSeries: XtreamSeries?,
        val requestedLiveChannelId: String?,
        val movieCategories: List<XtreamCategory>,
        val selectedMovieCategoryId: String?,
        val movies: List<XtreamMovie>,
        val seriesCategories: List<XtreamCategory>,
        val selectedSeriesCategoryId: String?,
        val series: List<XtreamSeries>,
    )

}
