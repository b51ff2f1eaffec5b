package uk.co.belvalin.desktop.core

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import uk.co.belvalin.desktop.data.iptv.BelvaLinIptvStateStore
import uk.co.belvalin.desktop.data.iptv.XtreamCategory
import uk.co.belvalin.desktop.data.iptv.XtreamContentRepository
import uk.co.belvalin.desktop.data.iptv.XtreamMovie
import uk.co.belvalin.desktop.data.iptv.XtreamSeries
import uk.co.belvalin.desktop.data.iptv.XtreamSession
import uk.co.belvalin.desktop.data.iptv.XtreamStream

/**
 * Holds UI state as Compose mutable state, so any composable that reads a field recomposes when it
 * is reassigned. desktopApplicationScope has no default and must always be supplied.
 * playerEngineFactory is a plain parameter rather than a stored property.
 */
class BelvaLinDesktopState internal constructor(
    private val settingsStore: BelvaLinUserSettingsStore = BelvaLinUserSettingsStore(),
    private val iptvStateStore: BelvaLinIptvStateStore = BelvaLinIptvStateStore(),
    private val iptvContentRepository: XtreamContentRepository = XtreamContentRepository(),
    private val desktopApplicationScope: CoroutineScope,
    playerEngineFactory: () -> BelvaLinPlayerEngine,
    private val desktopEnvironment: BelvaLinDesktopEnvironment = BelvaLinDesktopEnvironment(),
    private val localFirstDiscoveryStore: LocalFirstDiscoveryStore = LocalFirstDiscoveryStore()
) {
    /**
     * Not reset by clearCatalogueState or the snapshot restore, so a progress label persists
     * across a catalogue clear.
     */
    private var iptvProgressLabel by mutableStateOf<String?>(null)
    private var iptvContentStatus by mutableStateOf<XtreamContentRepository.ContentStatus?>(null)
    private var iptvCategories by mutableStateOf<List<XtreamCategory>>(emptyList())
    private var allLiveCategories by mutableStateOf<List<XtreamCategory>>(emptyList())
    private var allMovieCategories by mutableStateOf<List<XtreamCategory>>(emptyList())
    private var allSeriesCategories by mutableStateOf<List<XtreamCategory>>(emptyList())
    private var selectedIptvCategoryId by mutableStateOf<String?>(null)
    private var iptvContentError by mutableStateOf<String?>(null)
    private var recentChannels by mutableStateOf<List<XtreamStream>>(emptyList())
    /**
     * Readable outside the class but only assigned here, by clearing, restoring or internal
     * updates. The series favourite ids stay fully private.
     */
    var favouriteChannelIds by mutableStateOf<Set<String>>(emptySet())
        private set
    var favouriteMovieIds by mutableStateOf<Set<String>>(emptySet())
        private set
    private var favouriteSeriesIds by mutableStateOf<Set<String>>(emptySet())
    private var favouriteChannels by mutableStateOf<List<XtreamStream>>(emptyList())
    private var favouriteMovies by mutableStateOf<List<XtreamMovie>>(emptyList())
    private var favouriteSeries by mutableStateOf<List<XtreamSeries>>(emptyList())
    private var activeLiveStream by mutableStateOf<XtreamStream?>(null)
    private var previousLiveStream by mutableStateOf<XtreamStream?>(null)
    private var requestedMovie by mutableStateOf<XtreamMovie?>(null)
    private var requestedSeries by mutableStateOf<XtreamSeries?>(null)
    private var requestedLiveChannelId by mutableStateOf<String?>(null)
    private var movieCategories by mutableStateOf<List<XtreamCategory>>(emptyList())
    private var selectedMovieCategoryId by mutableStateOf<String?>(null)
    private var movies by mutableStateOf<List<XtreamMovie>>(emptyList())
    private var seriesCategories by mutableStateOf<List<XtreamCategory>>(emptyList())
    private var selectedSeriesCategoryId by mutableStateOf<String?>(null)
    private var series by mutableStateOf<List<XtreamSeries>>(emptyList())
    private var mediaServerLibraries by mutableStateOf<List<MediaServerLibraryDto>>(emptyList())
    private var mediaServerCollections by mutableStateOf<List<MediaServerCollectionDto>>(emptyList())
    private var mediaServerContinueWatching by mutableStateOf<List<MediaServerMediaItemDto>>(emptyList())
    private var mediaServerFavourites by mutableStateOf<List<MediaServerMediaItemDto>>(emptyList())
    private var mediaServerRecentlyAdded by mutableStateOf<List<MediaServerMediaItemDto>>(emptyList())
    private var mediaServerNextUp by mutableStateOf<List<MediaServerMediaItemDto>>(emptyList())
    private var mediaServerPlaylists by mutableStateOf<List<MediaServerPlaylistDto>>(emptyList())

    /**
     * Holds one value for every IPTV catalogue field that clearCatalogueState resets, session
     * included. Restoring it puts the whole catalogue back in one step. A field added to
     * clearCatalogueState must also be added here and in restoreIptvConnectionSnapshot, or a
     * restore will leave it cleared.
     */
    private class IptvConnectionSnapshot(
        val session: XtreamSession?, val contentStatus: XtreamContentRepository.ContentStatus?,
        val categories: List<XtreamCategory>, val selectedCategoryId: String?,
        val liveStreams: List<XtreamStream>, val recentChannels: List<XtreamStream>,
        val favouriteChannelIds: Set<String>, val favouriteMovieIds: Set<String>,
        val favouriteSeriesIds: Set<String>, val favouriteChannels: List<XtreamStream>,
        val favouriteMovies: List<XtreamMovie>, val favouriteSeries: List<XtreamSeries>,
        val activeLiveStream: XtreamStream?, val previousLiveStream: XtreamStream?,
        val allLiveCategories: List<XtreamCategory>, val allMovieCategories: List<XtreamCategory>,
        val allSeriesCategories: List<XtreamCategory>, val requestedMovie: XtreamMovie?,
        val requestedSeries: XtreamSeries?, val requestedLiveChannelId: String?,
        val movieCategories: List<XtreamCategory>, val selectedMovieCategoryId: String?,
        val movies: List<XtreamMovie>, val seriesCategories: List<XtreamCategory>,
        val selectedSeriesCategoryId: String?, val series: List<XtreamSeries>
    )

    /**
     * Mirrors clearMediaServerState field for field, including the session, so a restore undoes a
     * clear completely.
     */
    private class MediaServerConnectionSnapshot(
        val session: MediaServerSession?, val libraries: List<MediaServerLibraryDto>,
        val collections: List<MediaServerCollectionDto>, val continueWatching: List<MediaServerMediaItemDto>,
        val favourites: List<MediaServerMediaItemDto>, val recentlyAdded: List<MediaServerMediaItemDto>,
        val nextUp: List<MediaServerMediaItemDto>, val playlists: List<MediaServerPlaylistDto>
    )

    /**
     * Every field is reassigned, including ones that may be unchanged. Each write is a separate
     * Compose state update.
     */
    private fun restoreIptvConnectionSnapshot(snapshot: IptvConnectionSnapshot) {
        iptvSession = snapshot.session
        iptvContentStatus = snapshot.contentStatus
        iptvCategories = snapshot.categories
        selectedIptvCategoryId = snapshot.selectedCategoryId
        liveStreams = snapshot.liveStreams
        recentChannels = snapshot.recentChannels
        favouriteChannelIds = snapshot.favouriteChannelIds
        favouriteMovieIds = snapshot.favouriteMovieIds
        favouriteSeriesIds = snapshot.favouriteSeriesIds
        favouriteChannels = snapshot.favouriteChannels
        favouriteMovies = snapshot.favouriteMovies
        favouriteSeries = snapshot.favouriteSeries
        activeLiveStream = snapshot.activeLiveStream
        previousLiveStream = snapshot.previousLiveStream
        allLiveCategories = snapshot.allLiveCategories
        allMovieCategories = snapshot.allMovieCategories
        allSeriesCategories = snapshot.allSeriesCategories
        requestedMovie = snapshot.requestedMovie
        requestedSeries = snapshot.requestedSeries
        requestedLiveChannelId = snapshot.requestedLiveChannelId
        movieCategories = snapshot.movieCategories
        selectedMovieCategoryId = snapshot.selectedMovieCategoryId
        movies = snapshot.movies
        seriesCategories = snapshot.seriesCategories
        selectedSeriesCategoryId = snapshot.selectedSeriesCategoryId
        series = snapshot.series
    }

    private fun captureMediaServerConnectionSnapshot(): MediaServerConnectionSnapshot = MediaServerConnectionSnapshot(
        mediaServerSession, mediaServerLibraries, mediaServerCollections,
        mediaServerContinueWatching, mediaServerFavourites, mediaServerRecentlyAdded,
        mediaServerNextUp, mediaServerPlaylists
    )

    /**
     * Writes back exactly the fields captured by captureMediaServerConnectionSnapshot and nothing
     * else.
     */
    private fun restoreMediaServerConnectionSnapshot(snapshot: MediaServerConnectionSnapshot) {
        mediaServerSession = snapshot.session
        mediaServerLibraries = snapshot.libraries
        mediaServerCollections = snapshot.collections
        mediaServerContinueWatching = snapshot.continueWatching
        mediaServerFavourites = snapshot.favourites
        mediaServerRecentlyAdded = snapshot.recentlyAdded
        mediaServerNextUp = snapshot.nextUp
        mediaServerPlaylists = snapshot.playlists
    }

    /**
     * With clearSession false, the session survives while all catalogue, favourite, playback and
     * request state is emptied. iptvProgressLabel and iptvContentError are not touched here either
     * way.
     */
    private fun clearCatalogueState(clearSession: Boolean) {
        if (clearSession) {
            iptvSession = null
        }
        iptvContentStatus = null
        iptvCategories = emptyList()
        allLiveCategories = emptyList()
        allMovieCategories = emptyList()
        allSeriesCategories = emptyList()
        selectedIptvCategoryId = null
        liveStreams = emptyList()
        recentChannels = emptyList()
        favouriteChannelIds = emptySet()
        favouriteMovieIds = emptySet()
        favouriteSeriesIds = emptySet()
        favouriteChannels = emptyList()
        favouriteMovies = emptyList()
        favouriteSeries = emptyList()
        requestedMovie = null
        requestedSeries = null
        requestedLiveChannelId = null
        activeLiveStream = null
        previousLiveStream = null

        movieCategories = emptyList()
        selectedMovieCategoryId = null
        movies = emptyList()
        seriesCategories = emptyList()
        selectedSeriesCategoryId = null
        series = emptyList()
    }

    /**
     * With clearSession false, the server session is kept and only the loaded lists are emptied.
     */
    private fun clearMediaServerState(clearSession: Boolean) {
        if (clearSession) {
            mediaServerSession = null
        }
        mediaServerLibraries = emptyList()
        mediaServerCollections = emptyList()
        mediaServerContinueWatching = emptyList()
        mediaServerFavourites = emptyList()
        mediaServerRecentlyAdded = emptyList()
        mediaServerNextUp = emptyList()
        mediaServerPlaylists = emptyList()
    }

    private fun friendlyMediaServerMessage(throwable: Throwable): String {
        val message = throwable.message.orEmpty().trim()
        val lower = message.lowercase()
        // Same order-sensitive, case-insensitive matching as friendlyMessage, but with no HTTP
        // status or JSON mapping. Unmatched text is passed through, and only a blank or null
        // message uses the fallback.
        return when {
            "remembercoroutinescope" in lower ||
                "left the composition" in lower -> "The Media Server connection was interrupted. Please try again."
            "unknown host" in lower ||
                "unknownhost" in lower ||
                "unresolved" in lower -> "BelvaLin could not find that Media Server. Check the server address and your network connection."
            "timed out" in lower ||
                "timeout" in lower -> "The Media Server did not respond in time. Check the address and try again."
            "connection refused" in lower ||
                "failed to connect" in lower -> "BelvaLin could not connect to that Media Server. Check the address, port and that the server is running."
            "ssl" in lower ||
                "certificate" in lower -> "BelvaLin could not establish a secure connection to that Media Server. Check its HTTPS certificate and address."

            else -> message.ifBlank { "BelvaLin could not load the Media Server account." }
        }
    }

    private fun friendlyMessage(throwable: Throwable): String {
        val message = throwable.message.orEmpty().trim()
        val lower = message.lowercase()
        // Branches are tried in order and the first match wins, so an HTTP status text is mapped
        // before any "json" check. Matching is on the lowercased message, so it ignores case.
        // Unmatched text is shown trimmed but otherwise as-is, and a blank or null message gets
        // the generic fallback.
        return when {
            "remembercoroutinescope" in lower ||
                "left the composition" in lower -> "The IPTV connection was interrupted. Please try again."
            "rejected the username or password" in lower ||
                "http 401" in lower ||
                "http 403" in lower -> "The IPTV server rejected the username or password."
            "http 404" in lower -> "BelvaLin could not find the Xtream API at that server address. Check the URL and port."
            "unknown host" in lower ||
                "unknownhost" in lower ||
                "unresolved" in lower -> "BelvaLin could not find that IPTV server. Check the server URL and your network connection."
            "timed out" in lower ||
                "timeout" in lower -> "The IPTV server did not respond in time. Check the server URL and try again."
            "connection refused" in lower ||
                "failed to connect" in lower -> "BelvaLin could not connect to that IPTV server. Check the URL, port and that the server is online."
            "json" in lower ||
                "xtream account information" in lower -> "The server responded, but it does not appear to be returning a valid Xtream API response."

            else -> message.ifBlank { "BelvaLin could not load the IPTV account." }
        }
    }

    companion object

    /**
     * A non-positive modulus yields 0 instead of throwing. A negative remainder is shifted into
     * range, so (-1).floorMod(5) is 4 and (-6).floorMod(5) is 4.
     */
    private fun Int.floorMod(modulus: Int): Int {
        if (modulus <= 0) return 0
        val result = this % modulus
        return if (result < 0) result + modulus else result
    }

    private fun parseMediaDurationMs(value: String?): Long? {
        val trimmed = value?.trim() ?: return null
        if (trimmed.isBlank()) return null
        // Plain numbers up to ten days are seconds; larger ones are taken as milliseconds already.
        return trimmed.toLongOrNull()?.let { number ->
            if (number > 10L * 24L * 60L * 60L) number else number * 1_000L
        } ?: trimmed
            .split(':')
            .mapNotNull { part -> part.trim().toLongOrNull() }
            // Every part must be numeric: ss, mm:ss or hh:mm:ss.
            .takeIf { parts -> parts.size == trimmed.split(':').size }
            ?.let { parts ->
                val seconds = when (parts.size) {
                    1 -> parts[0]
                    2 -> parts[0] * 60L + parts[1]
                    // Example: "1:02:03" is 3600 + 120 + 3 = 3723 seconds, returned as 3_723_000
                    // ms.
                    3 -> parts[0] * 3_600L + parts[1] * 60L + parts[2]
                    else -> return null
                }
                // Negative parts are clamped rather than rejected, so "-1:30" gives -60 + 30 = -30
                // seconds and ends up as 0 ms.
                seconds.coerceAtLeast(0L) * 1_000L
            }
    }
}
