/*
 * Holds the Compose-observable state behind the desktop screens and the suspend operations that
 * fill it: IPTV account sessions and their catalogues, one media-server connection, playback
 * sessions on a single player engine, persisted settings, and a stack of back handlers. Operations
 * authenticate or load through the client and repository objects and then write the results into
 * mutableStateOf properties. Long operations set a loading flag and progress text, clear both in
 * finally, turn failures into readable error text and rethrow cancellation. Connect and switch
 * operations first capture a snapshot of the connection state and restore it when they fail or are
 * cancelled. Play methods build a PlaybackRequest, store a DesktopPlaybackSession and open it on
 * playerEngine, while stopPlayback and saveCurrentPlaybackProgress close out or record the current
 * session. Most methods return early when the IPTV or media-server session they need is null.
 */
package uk.co.belvalin.desktop.core

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import uk.co.belvalin.desktop.data.iptv.BelvaLinDesktopSettingsStore
import uk.co.belvalin.desktop.data.iptv.BelvaLinDisplayDensityPreference
import uk.co.belvalin.desktop.data.iptv.BelvaLinHomeDestination
import uk.co.belvalin.desktop.data.iptv.BelvaLinHomeShortcut
import uk.co.belvalin.desktop.data.iptv.BelvaLinHomeShortcutGroup
import uk.co.belvalin.desktop.data.iptv.BelvaLinHomeSource
import uk.co.belvalin.desktop.data.iptv.BelvaLinIptvCategoryPreferences
import uk.co.belvalin.desktop.data.iptv.BelvaLinIptvCategorySection
import uk.co.belvalin.desktop.data.iptv.BelvaLinIptvCategoryStore
import uk.co.belvalin.desktop.data.iptv.BelvaLinIptvStateStore
import uk.co.belvalin.desktop.data.iptv.BelvaLinLanguagePreference
import uk.co.belvalin.desktop.data.iptv.BelvaLinLiveTvView
import uk.co.belvalin.desktop.data.iptv.BelvaLinStartupDestination
import uk.co.belvalin.desktop.data.iptv.BelvaLinSubtitleBehaviour
import uk.co.belvalin.desktop.data.iptv.BelvaLinThemePreference
import uk.co.belvalin.desktop.data.iptv.LiveStreamFormat
import uk.co.belvalin.desktop.data.iptv.StoredXtreamCredentials
import uk.co.belvalin.desktop.data.iptv.WindowsSecureCredentialStore
import uk.co.belvalin.desktop.data.iptv.XtreamCategory
import uk.co.belvalin.desktop.data.iptv.XtreamClient
import uk.co.belvalin.desktop.data.iptv.XtreamContentRepository
import uk.co.belvalin.desktop.data.iptv.XtreamEpgProgramme
import uk.co.belvalin.desktop.data.iptv.XtreamEpisode
import uk.co.belvalin.desktop.data.iptv.XtreamGuideRepository
import uk.co.belvalin.desktop.data.iptv.XtreamMovie
import uk.co.belvalin.desktop.data.iptv.XtreamSeries
import uk.co.belvalin.desktop.data.iptv.XtreamSession
import uk.co.belvalin.desktop.data.iptv.XtreamStream
import uk.co.belvalin.desktop.data.iptv.applyBelvaLinIptvCategoryPreferences
import uk.co.belvalin.desktop.data.mediaserver.MediaServerClient
import uk.co.belvalin.desktop.data.mediaserver.MediaServerCollection
import uk.co.belvalin.desktop.data.mediaserver.MediaServerEpisode
import uk.co.belvalin.desktop.data.mediaserver.MediaServerLibrary
import uk.co.belvalin.desktop.data.mediaserver.MediaServerMediaItem
import uk.co.belvalin.desktop.data.mediaserver.MediaServerPlaybackItem
import uk.co.belvalin.desktop.data.mediaserver.MediaServerPlaylist
import uk.co.belvalin.desktop.data.mediaserver.MediaServerProviderType
import uk.co.belvalin.desktop.data.mediaserver.MediaServerResumeItem
import uk.co.belvalin.desktop.data.mediaserver.MediaServerSeason
import uk.co.belvalin.desktop.data.mediaserver.MediaServerSession
import uk.co.belvalin.desktop.data.mediaserver.WindowsMediaServerCredentialStore
import uk.co.belvalin.desktop.player.MediaPlayerEngine
import uk.co.belvalin.desktop.player.PlaybackRequest
import uk.co.belvalin.desktop.player.PlayerStatus
import uk.co.belvalin.desktop.player.WindowsMpvPlayerEngine
import uk.co.belvalin.desktop.update.BelvaLinUpdateManager
import uk.co.belvalin.desktop.ui.screens.SeriesSearchNameComparator
import uk.co.belvalin.desktop.ui.screens.SeriesSearchPrefixComparator

/**
 * Holds the state the desktop screens read, together with the IPTV loading steps that fill it.
 */
class BelvaLinDesktopState {
    internal val updateManager = BelvaLinUpdateManager()
    /**
     * Keyed by the tokens that registerBackHandler hands out. A LinkedHashMap keeps insertion
     * order, so its last entry is always the most recently registered handler that is still
     * present.
     */
    private val backHandlers = LinkedHashMap<Long, () -> Unit>()
    /**
     * Only ever increases, so a token is never handed out twice, even after its handler is
     * removed. It starts at 0, so the first token is 1.
     */
    private var backHandlerSequence = 0L

    /**
     * The caller keeps the returned token and passes it to unregisterBackHandler when its screen
     * goes away. Example: two registrations return 1 and then 2, and handler 2 receives every back
     * action until token 2 is removed.
     */
    fun registerBackHandler(handler: () -> Unit): Long {
        backHandlerSequence += 1L
        val token = backHandlerSequence
        backHandlers[token] = handler
        return token
    }

    /**
     * Removing a token that is unknown or already removed changes nothing. After token 2 from the
     * example above is removed, handler 1 receives back actions again.
     */
    fun unregisterBackHandler(token: Long) {
        backHandlers.remove(token)
    }

    // The most recently registered handler takes the back action.
    fun handleBackNavigation(): Boolean {
        // A false result tells the caller that no screen took the back action, so the caller can
        // fall back to its own default. At most one handler runs per call.
        val handler = backHandlers.entries.lastOrNull()?.value ?: return false
        handler()
        return true
    }

    /**
     * Null means no IPTV account is connected, and most IPTV methods return early on null. Only
     * this class assigns it: the restore, connect and switch flows set it, and the snapshot
     * restore, clearCatalogueState and failed restores reset it.
     */
    var iptvSession by mutableStateOf<XtreamSession?>(null)
        private set
    var savedIptvAccounts by mutableStateOf<List<StoredXtreamCredentials>>(emptyList())
        private set
    /**
     * Id of the saved account treated as active. refreshSavedIptvAccounts replaces a stored id
     * that no longer matches any saved account with the first saved account, or with null when
     * none are saved.
     */
    var activeIptvAccountId by mutableStateOf<String?>(null)
        private set
    /**
     * Holds the id of the target account only while switchIptvAccount runs. Together with
     * iptvLoading, it makes connect, switch and remove fail fast instead of overlapping.
     */
    var iptvSwitchingAccountId by mutableStateOf<String?>(null)
        private set
    /**
     * Kept apart from iptvError so the accounts UI can show its own message. Failure paths in
     * restore, connect and switch write the same text to both fields.
     */
    var iptvAccountActionError by mutableStateOf<String?>(null)
        private set
    /**
     * Recomputed on every read by matching the id against the saved list. It is null when no id is
     * active or when the active account has been removed from the list.
     */
    val activeStoredIptvAccount: StoredXtreamCredentials?
        get() = savedIptvAccounts.firstOrNull { account ->
            account.id == activeIptvAccountId
        }
    /**
     * Filled by the restore, refresh, connect and switch flows. It is null when no account is
     * connected or when restoring the session failed.
     */
    var iptvContentStatus by mutableStateOf<XtreamContentRepository.ContentStatus?>(null)
        private set
    /**
     * Live categories after the stored hide, pin and order preferences are applied by
     * applyCategoryPreferences. The unfiltered provider list is kept in allLiveCategories.
     */
    var iptvCategories by mutableStateOf<List<XtreamCategory>>(emptyList())
        private set
    /**
     * Besides provider category ids, this can hold the recent or favourite virtual id that
     * selectIptvCategory accepts.
     */
    var selectedIptvCategoryId by mutableStateOf<String?>(null)
        private set
    /**
     * Temporary live-TV group used for Football channel navigation, kept apart
     * from the normal live streams.
     * Plain fields, not Compose state. Changing either one does not trigger recomposition by
     * itself.
     */
    private var temporaryLivePlaybackGroup: List<XtreamStream>? = null
    /**
     * Copy of liveStreams taken when a Football group starts while no temporary group is active.
     * Chained Football groups therefore keep the very first normal list, which
     * restoreNormalLiveGroup puts back.
     */
    private var liveStreamsBeforeTemporaryGroup: List<XtreamStream>? = null

    // Observable state for live streams, favourites, recent channels and playback/settings values.
    var liveStreams by mutableStateOf<List<XtreamStream>>(emptyList())
    /**
     * Reloaded from the state store after every live play, so the newest channel is reflected
     * right away.
     */
    var recentChannels by mutableStateOf<List<XtreamStream>>(emptyList())
        private set
    /**
     * The id sets come straight from the state store. isChannelFavourite and the other checks use
     * only these sets, so they work even when a catalogue lookup failed.
     */
    var favouriteChannelIds by mutableStateOf<Set<String>>(emptySet())
        private set
    var favouriteMovieIds by mutableStateOf<Set<String>>(emptySet())
        private set
    var favouriteSeriesIds by mutableStateOf<Set<String>>(emptySet())
        private set
    /**
     * Built by filtering the full live catalogue by favouriteChannelIds. A favourite whose id is
     * no longer in the catalogue stays in the id set but is left out of this list.
     */
    var favouriteChannels by mutableStateOf<List<XtreamStream>>(emptyList())
        private set
    var favouriteMovies by mutableStateOf<List<XtreamMovie>>(emptyList())
        private set
    var favouriteSeries by mutableStateOf<List<XtreamSeries>>(emptyList())
        private set
    /**
     * Increased after each category-preference write. categoryPreferences reads it so that Compose
     * callers recompose and load the store again, because the store itself is not observable.
     */
    private var categoryPreferencesRevision by mutableStateOf(0)
    var activeLiveStream by mutableStateOf<XtreamStream?>(null)
        private set
    /**
     * Updated only when a different channel starts, so replaying the current channel keeps the
     * earlier channel available for returnToPreviousLiveChannel.
     */
    var previousLiveStream by mutableStateOf<XtreamStream?>(null)
        private set
    /**
     * Increased after each local progress or watched-state write. Screens that read it recompose
     * and query the state store again for fresh progress.
     */
    var playbackProgressRevision by mutableStateOf(0)
        private set

    // Virtual "recent" and "favourite" categories come first, only when they have channels.
    val liveCategoriesForDisplay: List<XtreamCategory>
        get() = buildList {
            // RecentChannelsCategoryId has the same value as RECENT_CHANNELS_ID, so picking this
            // entry takes the recent branch in selectIptvCategory. Example: with three recent
            // channels and no favourites, the list is Recent Channels followed by every category
            // in iptvCategories.
            if (recentChannels.isNotEmpty()) add(XtreamCategory(RecentChannelsCategoryId, "Recent Channels"))
            if (favouriteChannels.isNotEmpty()) add(XtreamCategory(FavouriteChannelsCategoryId, "Favourite Channels"))
            addAll(iptvCategories)
        }
    /**
     * Each setting is loaded from the settings store when the state is constructed. Its update
     * method below assigns the new value and then saves it.
     */
    var liveTvView by mutableStateOf(BelvaLinDesktopSettingsStore.loadLiveTvView())
        private set
    var autoplayNextEpisode by mutableStateOf(BelvaLinDesktopSettingsStore.loadAutoplayNextEpisode())
        private set
    var preferredAudioLanguage by mutableStateOf(BelvaLinDesktopSettingsStore.loadPreferredAudioLanguage())
        private set
    var preferredSubtitleLanguage by mutableStateOf(BelvaLinDesktopSettingsStore.loadPreferredSubtitleLanguage())
        private set
    var subtitleBehaviour by mutableStateOf(BelvaLinDesktopSettingsStore.loadSubtitleBehaviour())
        private set
    /**
     * updateSeekIntervalMs accepts only values from validSeekIntervalsMs and falls back to the
     * default for anything else.
     */
    var seekIntervalMs by mutableStateOf(BelvaLinDesktopSettingsStore.loadSeekIntervalMs())
        private set
    var liveStreamFormat by mutableStateOf(BelvaLinDesktopSettingsStore.loadLiveStreamFormat())
        private set
    var livePreviewEnabled by mutableStateOf(BelvaLinDesktopSettingsStore.loadLivePreviewEnabled())
        private set
    /**
     * updateLivePreviewDelayMs clamps new values to the range 0 to 3,000 ms.
     */
    var livePreviewDelayMs by mutableStateOf(BelvaLinDesktopSettingsStore.loadLivePreviewDelayMs())
        private set
    var rememberLastChannel by mutableStateOf(BelvaLinDesktopSettingsStore.loadRememberLastChannel())
        private set
    /**
     * Takes effect only together with rememberLastChannel. loadCatalogueViews checks both, and the
     * update methods force this off whenever remembering is off.
     */
    var restoreLastChannel by mutableStateOf(BelvaLinDesktopSettingsStore.loadRestoreLastChannel())
        private set

    // Shared UI state of the app: the stored settings, the IPTV catalogue lists,
    // the current request and loading status, and the player engine.
    var startupDestination by mutableStateOf(BelvaLinDesktopSettingsStore.loadStartupDestination())
        private set

    /**
     * Used only when startupDestination is LAST_USED; see resolvedStartupDestination.
     * rememberLastUsedSection keeps it current.
     */
    var lastUsedDestination by mutableStateOf(BelvaLinDesktopSettingsStore.loadLastUsedDestination())
        private set

    var themePreference by mutableStateOf(BelvaLinDesktopSettingsStore.loadThemePreference())
        private set

    var displayDensity by mutableStateOf(BelvaLinDesktopSettingsStore.loadDisplayDensity())
        private set

    /**
     * The destinations the user switched on. visibleHomeDestinations also requires the matching
     * source session to be connected.
     */
    var enabledHomeDestinations by mutableStateOf(BelvaLinDesktopSettingsStore.loadEnabledHomeDestinations())
        private set

    /**
     * updateHomeDestinationOrder appends every missing entry, so this order always names every
     * destination at least once after an update.
     */
    var homeDestinationOrder by mutableStateOf(BelvaLinDesktopSettingsStore.loadHomeDestinationOrder())
        private set

    var enabledHomeShortcuts by mutableStateOf(BelvaLinDesktopSettingsStore.loadEnabledHomeShortcuts())
        private set

    var homeShortcutOrder by mutableStateOf(BelvaLinDesktopSettingsStore.loadHomeShortcutOrder())
        private set

    /**
     * Unfiltered provider categories. categorySource returns them, so settings can list and unhide
     * categories that the filtered lists leave out.
     */
    var allLiveCategories by mutableStateOf<List<XtreamCategory>>(emptyList())
        private set

    var allMovieCategories by mutableStateOf<List<XtreamCategory>>(emptyList())
        private set

    var allSeriesCategories by mutableStateOf<List<XtreamCategory>>(emptyList())
        private set

    /**
     * Set by requestMovie so another screen can open the movie, and cleared by clearRequestedMovie
     * once the movie has been handled.
     */
    var requestedMovie by mutableStateOf<XtreamMovie?>(null)
        private set

    var requestedSeries by mutableStateOf<XtreamSeries?>(null)
        private set

    /**
     * A one-shot request that consumeRequestedLiveChannelId reads and clears. loadCatalogueViews
     * also sets it when it restores the last channel.
     */
    var requestedLiveChannelId by mutableStateOf<String?>(null)
        private set

    /**
     * Movie categories after the stored preferences are applied; allMovieCategories holds the full
     * provider list.
     */
    var movieCategories by mutableStateOf<List<XtreamCategory>>(emptyList())
        private set

    var selectedMovieCategoryId by mutableStateOf<String?>(null)
        private set

    var movies by mutableStateOf<List<XtreamMovie>>(emptyList())
        private set

    var seriesCategories by mutableStateOf<List<XtreamCategory>>(emptyList())
        private set

    var selectedSeriesCategoryId by mutableStateOf<String?>(null)
        private set

    var series by mutableStateOf<List<XtreamSeries>>(emptyList())
        private set

    // Synthetic categories are listed first, and only when they have content
    val movieCategoriesForDisplay
        get() = buildList {
            if (favouriteMovies.isNotEmpty()) {
                add(XtreamCategory(FAVOURITE_MOVIES_ID, "Favourite Movies"))
            }
            // movieInProgressIds reads the state store on each access of this getter. Continue
            // Watching is listed only while at least one saved movie progress is resumable.
            if (movieInProgressIds().isNotEmpty()) {
                add(XtreamCategory(CONTINUE_WATCHING_MOVIES_ID, "Continue Watching"))
            }
            addAll(movieCategories)
        }

    /**
     * Series have only a favourites virtual category; there is no continue-watching entry here.
     */
    val seriesCategoriesForDisplay
        get() = buildList {
            if (favouriteSeries.isNotEmpty()) {
                add(XtreamCategory(FAVOURITE_SERIES_ID, "Favourite Series"))
            }
            addAll(seriesCategories)
        }

    /**
     * One flag shared by every IPTV load. It also acts as a guard: refreshIptv and
     * refreshIptvIfNeededAfterRestore return while it is set, and connect, switch and remove fail.
     */
    var iptvLoading by mutableStateOf(false)
        private set

    /**
     * Overwritten by the progress callbacks of the repository and set to null in each finally
     * block.
     */
    var iptvProgress by mutableStateOf<String?>(null)
        private set

    var iptvError by mutableStateOf<String?>(null)
        private set

    /**
     * Every play method opens its request on this one engine. close() closes it when the state is
     * discarded.
     */
    val playerEngine: MediaPlayerEngine = WindowsMpvPlayerEngine()

    // Observable state for the desktop playback session, the live player and the media
    // server, each with a public getter and a private setter.
    var playbackSession by mutableStateOf<DesktopPlaybackSession?>(null)
        private set
    /**
     * Live TV can keep playing in the inline preview, while movies, episodes and media-server
     * items always switch to PLAYER.
     */
    var playbackPresentation by mutableStateOf(DesktopPlaybackPresentation.PREVIEW)
        private set
    var playerWindowFullscreen by mutableStateOf(false)
        private set
    var multiViewWindowFullscreen by mutableStateOf(false)
        private set
    /**
     * Set by the UI to the area of the inline live preview; clearLivePreviewBounds sets it back to
     * null.
     */
    var livePreviewBounds by mutableStateOf<Rect?>(null)
        private set
    /**
     * Emptied on every channel change. refreshLivePlayerEpg fills it only while the same stream is
     * still playing.
     */
    var livePlayerEpg by mutableStateOf<List<XtreamEpgProgramme>>(emptyList())
        private set
    var livePlayerEpgLoading by mutableStateOf(false)
        private set

    /**
     * Only one media server is connected at a time. Its provider decides which of the Jellyfin,
     * Emby and Plex entries in sources shows as connected.
     */
    var mediaServerSession by mutableStateOf<MediaServerSession?>(null)
        private set
    var mediaServerLibraries by mutableStateOf<List<MediaServerLibrary>>(emptyList())
        private set
    var mediaServerCollections by mutableStateOf<List<MediaServerCollection>>(emptyList())
        private set
    var mediaServerContinueWatching by mutableStateOf<List<MediaServerResumeItem>>(emptyList())
        private set
    var mediaServerFavourites by mutableStateOf<List<MediaServerMediaItem>>(emptyList())
        private set
    var mediaServerRecentlyAdded by mutableStateOf<List<MediaServerMediaItem>>(emptyList())
        private set
    var mediaServerNextUp by mutableStateOf<List<MediaServerMediaItem>>(emptyList())
        private set
    var mediaServerPlaylists by mutableStateOf<List<MediaServerPlaylist>>(emptyList())
        private set
    /**
     * Guards both connect methods. refreshMediaServerOverview manages it only when manageLoading
     * is true.
     */
    var mediaServerLoading by mutableStateOf(false)
        private set
    var mediaServerProgress by mutableStateOf<String?>(null)
        private set
    var mediaServerError by mutableStateOf<String?>(null)
        private set

    /** A media-server item chosen in Search; the Media Server screen opens it in its details. */
    val selectedMediaServerItem = mutableStateOf<MediaServerMediaItem?>(null)

    /** Connection status of the IPTV, Jellyfin, Emby and Plex sources, in that order. */
    val sources: List<MediaSourceStatus> get() = run {
        // Reading the state into a local once gives one consistent value and allows the smart cast
        // to non-null.
        val iptvSession = iptvSession
        val iptvStatus = MediaSourceStatus(
            type = MediaSourceType.IPTV,
            connected = iptvSession != null,
            detail = iptvSession?.let { "${it.account.status} • ${it.account.username}" } ?: "Not connected",
        )
        val serverSession = mediaServerSession
        // The provider is a single value, so at most one of the three server entries can be
        // connected. The !! only runs after the provider matched, which requires a non-null
        // session. Example: a Plex session gives "Not connected" for Jellyfin and Emby, and for
        // Plex the user name followed by serverName, or by serverUrl when serverName is null.
        val jellyfinConnected = serverSession?.provider == MediaServerProviderType.JELLYFIN
        val jellyfinStatus = MediaSourceStatus(
            type = MediaSourceType.JELLYFIN,
            connected = jellyfinConnected,
            detail = if (jellyfinConnected) {
                "${serverSession!!.userName} • ${serverSession.serverName ?: serverSession.serverUrl}"
            } else {
                "Not connected"
            },
        )
        val embyConnected = serverSession?.provider == MediaServerProviderType.EMBY
        val embyStatus = MediaSourceStatus(
            type = MediaSourceType.EMBY,
            connected = embyConnected,
            detail = if (embyConnected) {
                "${serverSession!!.userName} • ${serverSession.serverName ?: serverSession.serverUrl}"
            } else {
                "Not connected"
            },
        )
        val plexConnected = serverSession?.provider == MediaServerProviderType.PLEX
        val plexStatus = MediaSourceStatus(
            type = MediaSourceType.PLEX,
            connected = plexConnected,
            detail = if (plexConnected) {
                "${serverSession!!.userName} • ${serverSession.serverName ?: serverSession.serverUrl}"
            } else {
                "Not connected"
            },
        )
        // The order is fixed, whichever sources are connected.
        listOf(iptvStatus, jellyfinStatus, embyStatus, plexStatus)
    }

    /** Re-authenticates the stored IPTV account, if any, and loads its content status. */
    suspend fun restoreIptvSession() {
        // The saved list is refreshed before anything else, so the accounts UI is filled even when
        // no credentials are stored or authentication fails.
        refreshSavedIptvAccounts()
        // Without stored credentials the method returns here and leaves the loading flags
        // untouched.
        val saved = WindowsSecureCredentialStore.loadCredentials() ?: return

        iptvLoading = true
        iptvError = null
        iptvAccountActionError = null
        iptvProgress = "Restoring IPTV account…"
        try {
            // getOrThrow turns a failed authentication Result into an exception, which the generic
            // catch below handles.
            val account = XtreamClient.authenticate(saved.serverUrl, saved.username, saved.password).getOrThrow()
            iptvSession = XtreamSession(
                serverUrl = saved.serverUrl.trim().trimEnd('/'),
                username = saved.username.trim(),
                password = saved.password,
                account = account,
            )
            // The active id is recorded, and written back to the store, only after authentication
            // has succeeded.
            activeIptvAccountId = saved.id
            WindowsSecureCredentialStore.setActiveAccount(saved.id)
            val session = iptvSession!!
            // Only the content status is read here; refreshIptvIfNeededAfterRestore loads the
            // catalogue afterwards.
            iptvContentStatus = XtreamContentRepository.getStatus(session)
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            // On failure the session and status are cleared so the screens show no connection. The
            // stored credentials are kept.
            iptvSession = null
            iptvContentStatus = null
            iptvError = friendlyMessage(t)
            iptvAccountActionError = iptvError
        } finally {
            // The finally block runs on success, on failure and on cancellation alike, so the
            // progress text and loading flag can never stay set.
            iptvProgress = null
            iptvLoading = false
        }
    }

    /** Refreshes the restored session's catalogue when needed, unless a load is already running. */
    suspend fun refreshIptvIfNeededAfterRestore() {
        // This does nothing when restoreIptvSession failed, because the session is then null.
        val session = iptvSession ?: return
        // A running load makes this call return at once instead of queueing behind it.
        if (iptvLoading) return

        iptvLoading = true
        iptvError = null
        iptvProgress = "Restoring IPTV catalogue…"
        try {
            // Uses refreshIfNeeded, unlike refreshIptv, which calls refresh. Each progress message
            // from the repository is shown directly.
            val status = XtreamContentRepository.refreshIfNeeded(session) {
                iptvProgress = it
            }.getOrThrow()
            iptvContentStatus = status
            // The views are built after the new status is stored. A failure inside them also ends
            // up in the catch below.
            loadCatalogueViews(session)
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            // The session is kept on failure; only the error text changes.
            iptvError = friendlyMessage(t)
        } finally {
            iptvProgress = null
            iptvLoading = false
        }
    }

    /**
     * Loads the stored media-server session and checks that the server still accepts it before
     * exposing it as mediaServerSession.
     */
    suspend fun restoreMediaServerSession() {
        // Without a stored session this returns before any loading state is touched.
        val session = WindowsMediaServerCredentialStore.load() ?: return
        mediaServerLoading = true
        mediaServerProgress = "Restoring ${session.provider.displayName}…"
        mediaServerError = null
        try {
            // A false result means the server no longer accepts the session, so the stored copy
            // and all media-server state are cleared. A thrown error, such as a network failure,
            // keeps the stored session for a later attempt and only sets the error text;
            // mediaServerSession stays unset in that case.
            val validSession = MediaServerClient.validateSession(session)
            if (validSession) {
                // Only the session is restored here; the overview lists are not loaded by this
                // method.
                mediaServerSession = session
            } else {
                WindowsMediaServerCredentialStore.clear()
                clearMediaServerState(clearSession = true)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            mediaServerError = friendlyMediaServerMessage(error)
        } finally {
            mediaServerProgress = null
            mediaServerLoading = false
        }
    }

    /**
     * Authenticates against the chosen provider, loads the overview and saves the session. On
     * failure it puts back the previous connection, and returns the outcome as a Result.
     */
    suspend fun connectMediaServer(
        provider: MediaServerProviderType,
        serverUrl: String,
        username: String,
        password: String,
    ): Result<Unit> {
        // Fails at once rather than waiting when another connect is running or a refresh that
        // manages the flag is running.
        if (mediaServerLoading) return Result.failure(IllegalStateException("A Media Server connection is already in progress."))
        // Captured before any field changes, so both failure and cancellation can put back the
        // previous server and its lists.
        val previousSnapshot = captureMediaServerConnectionSnapshot()
        mediaServerLoading = true
        mediaServerError = null
        mediaServerProgress = "Connecting to ${provider.displayName}…"
        return try {
            // The device id from the credential store is passed along with the trimmed URL and
            // user name. The password is not trimmed.
            val deviceId = WindowsMediaServerCredentialStore.deviceId()
            val session = MediaServerClient.authenticate(
                serverUrl.trim(),
                username.trim(),
                password,
                deviceId,
                provider,
            ).getOrThrow()
            // The session must be set before the refresh, because refreshMediaServerOverview reads
            // mediaServerSession.
            mediaServerSession = session
            mediaServerProgress = "Loading ${provider.displayName}…"
            // With manageLoading false, the refresh leaves mediaServerLoading to this method's
            // finally block. getOrThrow turns a failure to load the libraries into an exception,
            // which rolls back the connection.
            refreshMediaServerOverview(manageLoading = false).getOrThrow()
            // The session is stored only after the overview loaded, so a failed connect never
            // replaces the stored session.
            WindowsMediaServerCredentialStore.save(session)
            Result.success(Unit)
        } catch (error: CancellationException) {
            // Cancellation also rolls back to the previous connection before it propagates.
            restoreMediaServerConnectionSnapshot(previousSnapshot)
            throw error
        } catch (error: Throwable) {
            restoreMediaServerConnectionSnapshot(previousSnapshot)
            // The refresh may already have set this error; it is set again here with the same
            // mapping.
            mediaServerError = friendlyMediaServerMessage(error)
            Result.failure(error)
        } finally {
            mediaServerProgress = null
            mediaServerLoading = false
        }
    }

    /**
     * Used with an already authenticated session, so the authenticate step is skipped. Otherwise
     * it follows connectMediaServer: snapshot, refresh, save, and roll back on failure.
     */
    suspend fun connectLinkedMediaServer(session: MediaServerSession): Result<Unit> {
        if (mediaServerLoading) return Result.failure(IllegalStateException("A Media Server connection is already in progress."))
        val previousSnapshot = captureMediaServerConnectionSnapshot()
        mediaServerLoading = true
        mediaServerError = null
        mediaServerProgress = "Connecting to ${session.provider.displayName}…"
        return try {
            mediaServerSession = session
            // A failure to load the libraries in the refresh restores the snapshot below, so the
            // linked session is neither kept nor saved.
            refreshMediaServerOverview(manageLoading = false).getOrThrow()
            WindowsMediaServerCredentialStore.save(session)
            Result.success(Unit)
        } catch (error: CancellationException) {
            restoreMediaServerConnectionSnapshot(previousSnapshot)
            throw error
        } catch (error: Throwable) {
            restoreMediaServerConnectionSnapshot(previousSnapshot)
            mediaServerError = friendlyMediaServerMessage(error)
            Result.failure(error)
        } finally {
            mediaServerProgress = null
            mediaServerLoading = false
        }
    }

    // Refreshes the media server overview: loads the libraries, collections, continue
    // watching list, favourites, recently added items, next-up items and playlists in
    // parallel, and updates the matching state for each one. Only a failure to load the
    // libraries fails the refresh; the other lists fall back to empty.
    suspend fun refreshMediaServerOverview(manageLoading: Boolean = true): Result<Unit> {
        // Without a session there is nothing to load, and the call still reports success.
        val session = mediaServerSession ?: return Result.success(Unit)
        // Callers that already manage the flag, such as the connect methods, pass false so the
        // flag is not cleared halfway through their work.
        if (manageLoading) {
            mediaServerLoading = true
        }
        mediaServerError = null
        mediaServerProgress = "Loading ${session.provider.displayName}\u2026"
        return try {
            // coroutineScope waits for all seven requests. An exception thrown inside it cancels
            // the requests still running and reaches the catch below.
            coroutineScope {
                val libraries = async { fetchLibraries(session) }
                val collections = async { fetchCollections(session) }
                val continuing = async { fetchContinueWatching(session) }
                val favourites = async { fetchFavourites(session) }
                val recent = async { fetchRecentlyAdded(session) }
                val nextUp = async { fetchNextUp(session) }
                val playlists = async { fetchPlaylists(session) }

                // The libraries are assigned first. When getOrThrow fails there, the other six
                // lists keep their earlier values instead of being emptied.
                mediaServerLibraries = libraries.await().getOrThrow()
                // Each of these lists falls back to an empty list on its own failure, so one
                // failing endpoint does not fail the overview.
                mediaServerCollections = collections.await().getOrElse { emptyList() }
                mediaServerContinueWatching = continuing.await().getOrElse { emptyList() }
                mediaServerFavourites = favourites.await().getOrElse { emptyList() }
                mediaServerRecentlyAdded = recent.await().getOrElse { emptyList() }
                mediaServerNextUp = nextUp.await().getOrElse { emptyList() }
                mediaServerPlaylists = playlists.await().getOrElse { emptyList() }
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            mediaServerError = friendlyMediaServerMessage(e)
            Result.failure(e)
        } finally {
            mediaServerProgress = null
            if (manageLoading) {
                mediaServerLoading = false
            }
        }
    }

    suspend fun loadMediaServerLibraryItems(library: MediaServerLibrary): Result<List<MediaServerMediaItem>> {
        // Without a connection this returns a failed Result instead of throwing. The same holds
        // for the other loaders up to loadMediaServerEpisodes.
        val session = mediaServerSession ?: return Result.failure(IllegalStateException("Media Server is not connected."))
        return MediaServerClient.getLibraryItems(session, library)
    }

    suspend fun loadMediaServerCollectionItems(collection: MediaServerCollection): Result<List<MediaServerMediaItem>> {
        val session = mediaServerSession ?: return Result.failure(IllegalStateException("Media Server is not connected."))
        return MediaServerClient.getCollectionItems(session, collection)
    }

    suspend fun loadMediaServerPlaylistItems(playlist: MediaServerPlaylist): Result<List<MediaServerMediaItem>> {
        val session = mediaServerSession ?: return Result.failure(IllegalStateException("Media Server is not connected."))
        return MediaServerClient.getPlaylistItems(session, playlist)
    }

    suspend fun loadMediaServerSeasons(seriesId: String): Result<List<MediaServerSeason>> {
        val session = mediaServerSession ?: return Result.failure(IllegalStateException("Media Server is not connected."))
        return MediaServerClient.getSeasons(session, seriesId)
    }

    suspend fun loadMediaServerEpisodes(seriesId: String, seasonId: String): Result<List<MediaServerEpisode>> {
        val session = mediaServerSession ?: return Result.failure(IllegalStateException("Media Server is not connected."))
        return MediaServerClient.getEpisodes(session, seriesId, seasonId)
    }

    suspend fun searchMediaServer(query: String): Result<List<MediaServerMediaItem>> {
        // Unlike the loaders above, search without a connection succeeds with an empty list, so a
        // combined search can go on with other sources.
        val session = mediaServerSession ?: return Result.success(emptyList())
        return MediaServerClient.search(session, query)
    }

    /**
     * Returns the item's favourite flag unchanged when not connected. A failed server call is
     * thrown to the caller by getOrThrow, and then the overview is not refreshed.
     */
    suspend fun toggleMediaServerFavourite(item: MediaServerMediaItem): Boolean {
        val session = mediaServerSession ?: return item.favourite
        val nextFavourite = !item.favourite
        MediaServerClient.setFavourite(session, item.id, nextFavourite).getOrThrow()
        // Refresh so the overview reflects the new favourite state.
        refreshMediaServerOverview()
        return nextFavourite
    }

    /**
     * Returns null without a connection. Quality is always 90, and the image type defaults to
     * "Primary" with a width of 600.
     */
    fun mediaServerImageUrl(
        itemId: String,
        imageType: String = "Primary",
        imageTag: String? = null,
        maxWidth: Int = 600,
    ): String? {
        val session = mediaServerSession ?: return null
        return MediaServerClient.buildImageUrl(
            session = session,
            itemId = itemId,
            imageType = imageType,
            imageTag = imageTag,
            maxWidth = maxWidth,
            quality = 90,
        )
    }

    /**
     * Negative start positions are clamped to 0; for example -5 ticks starts at 0. The media type
     * is the name of the item's kind.
     */
    suspend fun playMediaServerItem(item: MediaServerMediaItem, startPositionTicks: Long = item.playbackPositionTicks) {
        openMediaServerPlayback(
            item = MediaServerPlaybackItem(
                id = item.id,
                name = item.name,
                resumePositionTicks = startPositionTicks.coerceAtLeast(0L),
                runTimeTicks = item.runTimeTicks,
                mediaType = item.kind.name,
                seriesName = item.seriesName,
                seasonNumber = item.seasonNumber,
                episodeNumber = item.episodeNumber,
            ),
        )
    }

    /**
     * Unlike playMediaServerItem, the resume position from the server is passed on without
     * clamping.
     */
    suspend fun playMediaServerResumeItem(item: MediaServerResumeItem) {
        openMediaServerPlayback(
            item = MediaServerPlaybackItem(
                id = item.id,
                name = item.name,
                resumePositionTicks = item.playbackPositionTicks,
                runTimeTicks = item.runTimeTicks,
                mediaType = item.type,
                seriesName = item.seriesName,
                seasonNumber = item.seasonNumber,
                episodeNumber = item.episodeNumber,
            ),
        )
    }

    /**
     * The following episodes become the queue that playNextMediaServerEpisode works through, each
     * converted with the same series name.
     */
    suspend fun playMediaServerEpisode(
        seriesName: String,
        episode: MediaServerEpisode,
        followingEpisodes: List<MediaServerEpisode> = emptyList(),
    ) {
        openMediaServerPlayback(
            item = episode.toPlaybackItem(seriesName),
            episodeQueue = followingEpisodes.map { it.toPlaybackItem(seriesName) },
        )
    }

    /**
     * An episode marked played starts from the beginning: a played episode with a saved position
     * of 1,200 ticks resumes at 0.
     */
    private fun MediaServerEpisode.toPlaybackItem(seriesName: String): MediaServerPlaybackItem =
        MediaServerPlaybackItem(
            id = id,
            name = name,
            resumePositionTicks = if (played) 0L else playbackPositionTicks,
            runTimeTicks = runTimeTicks,
            mediaType = "Episode",
            seriesName = seriesName,
            seasonNumber = seasonNumber,
            episodeNumber = indexNumber,
        )

    /**
     * Stops or reports any current playback, resolves a playable source for the item, stores the
     * session and opens the player, then reports the start to the server.
     */
    private suspend fun openMediaServerPlayback(
        item: MediaServerPlaybackItem,
        episodeQueue: List<MediaServerPlaybackItem> = emptyList(),
    ) {
        // Without a media-server connection, nothing happens.
        val session = mediaServerSession ?: return
        // A running media-server playback only gets a stop report before its session is replaced
        // below. Any other kind of playback goes through stopPlayback.
        val hadMediaServerSession = playbackSession?.type == DesktopPlaybackType.MEDIA_SERVER
        if (hadMediaServerSession) {
            reportMediaServerPlaybackStopped()
        } else if (playbackSession != null) {
            stopPlayback()
        }

        // A fresh id is created for each playback request. The session stores the playSessionId
        // that resolvePlaybackSource returns.
        val playSessionId = UUID.randomUUID().toString()
        // When resolving fails, the error text is set and the method returns. By then the earlier
        // playback has already been reported or stopped.
        val source = MediaServerClient.resolvePlaybackSource(
            session = session,
            itemId = item.id,
            playSessionId = playSessionId,
        ).getOrElse { throwable ->
            mediaServerError = friendlyMediaServerMessage(throwable)
            return
        }
        // The copy keeps the item's position, queue data and display fields, and adds the chosen
        // media source and play method.
        val playbackItem = item.copy(
            mediaSourceId = source.mediaSourceId,
            playMethod = source.playMethod,
        )
        // Title and subtitle fall back to the provider's display name when the item has no
        // subtitle.
        val request = PlaybackRequest(
            url = source.url,
            title = playbackItem.displayTitle,
            subtitle = playbackItem.displaySubtitle ?: session.provider.displayName,
            startPositionMs = playbackItem.resumePositionMs,
            durationHintMs = playbackItem.durationMs,
            // Only set when the server offers a usable fallback stream
            startupTimeoutMs = source.fallbackUrl?.takeIf { it.isNotBlank() }?.let { 15_000L },
        )
        playbackSession = DesktopPlaybackSession(
            type = DesktopPlaybackType.MEDIA_SERVER,
            mediaId = playbackItem.id,
            title = playbackItem.displayTitle,
            subtitle = playbackItem.displaySubtitle ?: session.provider.displayName,
            request = request,
            mediaServerItem = playbackItem,
            mediaServerEpisodeQueue = episodeQueue,
            mediaServerPlaySessionId = source.playSessionId,
            mediaServerPlaybackDecision = source.playbackDecision,
            mediaServerFallbackUrl = source.fallbackUrl,
            mediaServerFallbackPlayMethod = source.fallbackPlayMethod,
        )
        // Media-server items always open in the full player, never in the preview.
        playbackPresentation = DesktopPlaybackPresentation.PLAYER
        playerWindowFullscreen = false
        playerEngine.open(request)
        // The start is reported after the engine has been opened, and the returned result is not
        // checked.
        MediaServerClient.reportPlaybackStart(
            session = session,
            item = playbackItem,
            playSessionId = source.playSessionId,
            positionMs = playbackItem.resumePositionMs,
        )
    }

    /**
     * Moves to the next episode in the current media-server queue; does nothing for other playback
     * types or when no next episode exists.
     */
    suspend fun playNextMediaServerEpisode() {
        val session = playbackSession ?: return
        if (session.type != DesktopPlaybackType.MEDIA_SERVER) return
        val next = session.nextMediaServerEpisode ?: return
        // The queue without its first entry is passed on: a queue of three items leaves two for
        // the following call.
        val remaining = session.mediaServerEpisodeQueue.drop(1)
        // Progress for the current item is reported before the next one opens;
        // openMediaServerPlayback then sends the stop report.
        saveCurrentPlaybackProgress()
        openMediaServerPlayback(next, episodeQueue = remaining)
    }

    /**
     * True only for a media-server session that has a non-blank fallback URL and has not yet
     * switched to it.
     */
    fun canActivateMediaServerFallback(): Boolean {
        val session = playbackSession ?: return false
        return session.type == DesktopPlaybackType.MEDIA_SERVER &&
            !session.mediaServerFallbackActivated &&
            !session.mediaServerFallbackUrl.isNullOrBlank()
    }

    /**
     * Switches the current media-server playback to the server's fallback stream, resuming at the
     * furthest known position. Returns whether the switch happened.
     */
    fun activateMediaServerFallback(): Boolean {
        val session = playbackSession ?: return false
        if (!canActivateMediaServerFallback()) return false
        val fallbackUrl = session.mediaServerFallbackUrl?.takeIf { it.isNotBlank() } ?: return false
        val item = session.mediaServerItem ?: return false
        // The later of the engine position and the item's resume point is used. Example: an engine
        // stuck at 0 with a resume point of 90,000 ms resumes at 90,000; an engine at 120,000
        // resumes at 120,000.
        val resumeMs = maxOf(playerEngine.state.positionMs, item.resumePositionMs).coerceAtLeast(0L)
        // "Transcode" is used when the source named no fallback play method.
        val fallbackPlayMethod = session.mediaServerFallbackPlayMethod?.takeIf { it.isNotBlank() } ?: "Transcode"
        val playbackItem = item.copy(playMethod = fallbackPlayMethod)
        // Clearing startupTimeoutMs and setting mediaServerFallbackActivated means the fallback can
        // be switched to only once per session.
        val request = session.request.copy(
            url = fallbackUrl,
            startPositionMs = resumeMs,
            startupTimeoutMs = null,
        )
        // The decision text is replaced so the player can show that the server fallback is in use.
        playbackSession = session.copy(
            request = request,
            mediaServerItem = playbackItem,
            mediaServerFallbackActivated = true,
            mediaServerPlaybackDecision = "Direct playback failed • server fallback",
        )
        playerEngine.open(request)
        return true
    }

    /**
     * Stops only media-server playback, so IPTV playback keeps running. The stored session and all
     * media-server lists are cleared, and the flags are reset even if a connection was in
     * progress.
     */
    fun disconnectMediaServer() {
        if (playbackSession?.type == DesktopPlaybackType.MEDIA_SERVER) {
            stopPlayback()
        }
        WindowsMediaServerCredentialStore.clear()
        clearMediaServerState(clearSession = true)
        mediaServerError = null
        mediaServerProgress = null
        mediaServerLoading = false
    }

    fun clearMediaServerError() {
        mediaServerError = null
    }

    /**
     * Authenticates the IPTV account, loads its catalogue and, when [persist] is set, saves the
     * credentials as the active account. On failure the previous connection state is restored.
     * A running playback is stopped when the session is replaced, unless it is a media-server playback.
     */
    suspend fun connectIptv(
        serverUrl: String,
        username: String,
        password: String,
        displayName: String? = null,
        accountId: String? = null,
        persist: Boolean = true,
    ): Result<Unit> {
        // Both flags are checked, so neither a running load nor a running account switch can
        // overlap with a connect.
        if (iptvLoading || iptvSwitchingAccountId != null) {
            return Result.failure(IllegalStateException("An IPTV account operation is already in progress."))
        }
        // The snapshot is taken before any field changes, so a failure anywhere below, including
        // in the catalogue load, puts back the earlier account and views.
        val snapshot = captureIptvConnectionSnapshot()
        iptvLoading = true
        iptvError = null
        iptvAccountActionError = null
        iptvProgress = "Authenticating IPTV account…"
        try {
            val account = XtreamClient.authenticate(serverUrl, username, password).getOrThrow()
            val session = XtreamSession(
                serverUrl = serverUrl.trim().trimEnd('/'),
                username = username.trim(),
                password = password,
                account = account,
            )
            iptvSession = session
            iptvProgress = "Loading IPTV catalogue…"
            // The catalogue must load before the account is saved, so a server that authenticates
            // but fails to list content is not stored.
            iptvContentStatus = XtreamContentRepository.refreshIfNeeded(session) { iptvProgress = it }.getOrThrow()
            loadCatalogueViews(session)
            // With persist false, storage and activeIptvAccountId are left as they were.
            val storedAccount = if (persist) {
                WindowsSecureCredentialStore.saveCredentials(
                    serverUrl = session.serverUrl,
                    username = session.username,
                    password = session.password,
                    displayName = displayName,
                    accountId = accountId,
                    makeActive = true,
                )
            } else {
                null
            }
            // The saved list is refreshed first, and then the just-saved account is made the
            // active id.
            storedAccount?.let { refreshSavedIptvAccounts(); activeIptvAccountId = it.id }
            // The earlier IPTV playback is stopped only when a different session replaced it; this
            // runs after everything else succeeded, so a failed connect leaves it playing.
            // Media-server playback is never stopped here.
            if (snapshot.session != null && snapshot.session != session && playbackSession?.type != DesktopPlaybackType.MEDIA_SERVER) stopPlayback()
            return Result.success(Unit)
        } catch (cancellation: CancellationException) {
            restoreIptvConnectionSnapshot(snapshot)
            throw cancellation
        } catch (throwable: Throwable) {
            restoreIptvConnectionSnapshot(snapshot)
            iptvError = friendlyMessage(throwable)
            iptvAccountActionError = iptvError
            return Result.failure(throwable)
        } finally {
            iptvProgress = null
            iptvLoading = false
        }
    }

    suspend fun switchIptvAccount(accountId: String): Result<Unit> {
        if (iptvLoading || iptvSwitchingAccountId != null) return Result.failure(IllegalStateException("An IPTV account operation is already in progress."))
        // The loaded list is checked first, then the credential store, so an account saved
        // elsewhere can still be selected.
        val account = savedIptvAccounts.firstOrNull { it.id == accountId }
            ?: WindowsSecureCredentialStore.loadAllCredentials().firstOrNull { it.id == accountId }
            ?: return Result.failure(IllegalArgumentException("The selected IPTV account is no longer saved."))
        // Choosing the account that is already active on the same server and user name, compared
        // without case, succeeds without reconnecting.
        if (accountId == activeIptvAccountId && iptvSession?.serverUrl.equals(account.serverUrl, true) &&
            iptvSession?.username.equals(account.username, true)) return Result.success(Unit)

        val snapshot = captureIptvConnectionSnapshot()
        // The switching id lets the accounts UI mark which account is connecting.
        iptvSwitchingAccountId = accountId; iptvLoading = true; iptvError = null; iptvAccountActionError = null
        iptvProgress = "Connecting to ${iptvAccountLabel(account)}…"
        try {
            val authentication = XtreamClient.authenticate(account.serverUrl, account.username, account.password).getOrThrow()
            val session = XtreamSession(account.serverUrl.trim().trimEnd('/'), account.username.trim(), account.password, authentication)
            iptvSession = session
            iptvProgress = "Loading IPTV catalogue…"
            iptvContentStatus = XtreamContentRepository.refreshIfNeeded(session) { iptvProgress = it }.getOrThrow()
            loadCatalogueViews(session)
            // Unlike connectIptv, any non-media-server playback is stopped on every switch,
            // without comparing sessions.
            if (playbackSession != null && playbackSession?.type != DesktopPlaybackType.MEDIA_SERVER) stopPlayback()
            // When the store refuses the change, error() throws an IllegalStateException; the
            // catch below then rolls back the catalogue that was already loaded.
            if (!WindowsSecureCredentialStore.setActiveAccount(account.id)) error("The selected IPTV account could not be made active.")
            activeIptvAccountId = account.id
            refreshSavedIptvAccounts()
            return Result.success(Unit)
        } catch (throwable: CancellationException) {
            restoreIptvConnectionSnapshot(snapshot)
            throw throwable
        } catch (throwable: Throwable) {
            restoreIptvConnectionSnapshot(snapshot)
            // Same text in both fields as connectIptv, assigned in the reverse order.
            iptvAccountActionError = friendlyMessage(throwable)
            iptvError = iptvAccountActionError
            return Result.failure(throwable)
        } finally {
            iptvProgress = null; iptvLoading = false; iptvSwitchingAccountId = null
        }
    }

    /**
     * Removes a saved account. When it is the active one, the method first switches to another
     * saved account, or disconnects when no other account exists.
     */
    suspend fun removeIptvAccount(accountId: String): Result<Unit> {
        if (iptvLoading || iptvSwitchingAccountId != null) return Result.failure(IllegalStateException("An IPTV account operation is already in progress."))
        // Refreshing first makes the lookup use the stored list rather than a possibly outdated
        // copy.
        refreshSavedIptvAccounts()
        // Removing an id that is not saved counts as success.
        val removed = savedIptvAccounts.firstOrNull { it.id == accountId } ?: return Result.success(Unit)
        val wasActive = accountId == activeIptvAccountId
        if (wasActive) {
            // The first other saved account becomes active. The switch happens before removal, so
            // a failed switch returns its failure and leaves the account saved.
            val replacement = savedIptvAccounts.firstOrNull { it.id != accountId }
            if (replacement != null) {
                // The guards in switchIptvAccount pass here, because this method sets neither flag
                // itself.
                val switched = switchIptvAccount(replacement.id)
                if (switched.isFailure) return switched
            } else {
                // Without another account, IPTV playback stops and the catalogue and session are
                // cleared.
                if (playbackSession != null && playbackSession?.type != DesktopPlaybackType.MEDIA_SERVER) stopPlayback()
                clearCatalogueState(clearSession = true)
            }
        }
        WindowsSecureCredentialStore.removeCredentials(removed.id)
        refreshSavedIptvAccounts()
        // Leaves no active id behind once the last account is removed.
        if (savedIptvAccounts.isEmpty()) activeIptvAccountId = null
        iptvAccountActionError = null
        return Result.success(Unit)
    }

    fun refreshSavedIptvAccounts() {
        // The active id is the stored one when it is still saved, otherwise the first saved
        // account, otherwise null. Example: saved [A, B] with a stored active C gives A.
        savedIptvAccounts = WindowsSecureCredentialStore.loadAllCredentials()
        activeIptvAccountId = WindowsSecureCredentialStore.loadActiveAccountId()
            ?.takeIf { selected -> savedIptvAccounts.any { it.id == selected } }
            ?: savedIptvAccounts.firstOrNull()?.id
    }

    // Prefers the saved display name, then the server host, then the user name.
    fun iptvAccountLabel(saved: StoredXtreamCredentials): String {
        saved.displayName?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
        val withoutScheme = saved.serverUrl
            .substringAfter("://", saved.serverUrl)
            .substringBefore('/')
            .substringBefore('?')
            .trim()
        return withoutScheme.takeIf { it.isNotBlank() } ?: saved.username
    }

    /**
     * A forced refresh through refresh rather than refreshIfNeeded. It returns silently when not
     * connected or when another load is running.
     */
    suspend fun refreshIptv() {
        val session = iptvSession ?: return
        if (iptvLoading) return
        iptvLoading = true
        iptvError = null
        iptvProgress = "Starting IPTV content update…"
        try {
            iptvContentStatus =
                XtreamContentRepository.refresh(session) { message ->
                    iptvProgress = message
                }.getOrThrow()
            loadCatalogueViews(session)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            iptvError = friendlyMessage(t)
        } finally {
            iptvProgress = null
            iptvLoading = false
        }
    }

    suspend fun selectIptvCategory(categoryId: String) {
        // Selecting the current category again is a no-op only while its list has streams; an
        // empty list is loaded again.
        if (selectedIptvCategoryId == categoryId && liveStreams.isNotEmpty()) return
        val session = iptvSession ?: return
        // The selection is set before loading so the UI highlights it at once. It stays selected
        // even if the load fails.
        selectedIptvCategoryId = categoryId
        loadSection("Loading Live TV…") {
            liveStreams = when (categoryId) {
                // The virtual categories reuse in-memory lists and need no network request.
                RECENT_CHANNELS_ID -> recentChannels
                FAVOURITE_CHANNELS_ID -> favouriteChannels
                else -> XtreamContentRepository.getLiveStreams(session, categoryId).getOrThrow()
            }
        }
    }

    suspend fun selectMovieCategory(categoryId: String) {
        // Virtual categories always load again, because their contents change as favourites and
        // progress change.
        val isVirtual = categoryId == FAVOURITE_MOVIES_ID ||
            categoryId == CONTINUE_WATCHING_MOVIES_ID
        if (!isVirtual && categoryId == selectedMovieCategoryId && movies.isNotEmpty()) return
        val session = iptvSession ?: return
        selectedMovieCategoryId = categoryId
        loadSection("Loading Movies\u2026") {
            if (categoryId == FAVOURITE_MOVIES_ID) {
                if (favouriteMovies.isEmpty()) {
                    // No favourites yet: fall back to the first real category.
                    val fallback = movieCategories.firstOrNull()?.id
                    // The selection moves to the fallback. With no real categories the fallback is
                    // null and the movie list becomes empty.
                    selectedMovieCategoryId = fallback
                    movies = fallback
                        ?.let { XtreamContentRepository.getMovies(session, it).getOrThrow() }
                        .orEmpty()
                } else {
                    movies = favouriteMovies
                }
            } else if (categoryId == CONTINUE_WATCHING_MOVIES_ID) {
                // Build from locally recorded resume positions, matched against the full movie
                // catalogue and ordered most-recently-watched first.
                val progressById = BelvaLinIptvStateStore.loadAllMovieProgress(session)
                    .values.filter { it.resumable }
                    .associateBy { it.itemId }
                // With no resumable progress, this uses the same first-category fallback as empty
                // favourites.
                if (progressById.isEmpty()) {
                    val fallback = movieCategories.firstOrNull()?.id
                    selectedMovieCategoryId = fallback
                    movies = fallback
                        ?.let { XtreamContentRepository.getMovies(session, it).getOrThrow() }
                        .orEmpty()
                } else {
                    val catalogue = XtreamContentRepository.getAllMovies(session).getOrThrow()
                    // Example: resumable movies A (updated at 2,000) and B (updated at 5,000) show
                    // as B, then A. Ids missing from the catalogue are dropped.
                    movies = catalogue
                        .filter { it.id in progressById }
                        .sortedByDescending { progressById[it.id]?.updatedAtMs ?: 0L }
                }
            } else {
                movies = XtreamContentRepository.getMovies(session, categoryId).getOrThrow()
            }
        }
    }

    suspend fun selectSeriesCategory(categoryId: String) {
        val isVirtual = categoryId == FAVOURITE_SERIES_ID
        // Mirrors selectMovieCategory: only the favourites id always loads again.
        if (!isVirtual && categoryId == selectedSeriesCategoryId && series.isNotEmpty()) return
        val session = iptvSession ?: return
        selectedSeriesCategoryId = categoryId
        loadSection("Loading Series\u2026") {
            if (categoryId == FAVOURITE_SERIES_ID) {
                if (favouriteSeries.isEmpty()) {
                    // No favourites yet: fall back to the first real category.
                    val fallback = seriesCategories.firstOrNull()?.id
                    selectedSeriesCategoryId = fallback
                    series = fallback
                        ?.let { XtreamContentRepository.getSeries(session, it).getOrThrow() }
                        .orEmpty()
                } else {
                    series = favouriteSeries
                }
            } else {
                series = XtreamContentRepository.getSeries(session, categoryId).getOrThrow()
            }
        }
    }

    // ── Settings ─────────────────────────────────────────────────────────────

    fun updateLiveTvView(view: BelvaLinLiveTvView) {
        // Each update below assigns the state first and then saves the value, so the UI reflects
        // the change at once.
        liveTvView = view
        BelvaLinDesktopSettingsStore.saveLiveTvView(view)
    }

    fun updateAutoplayNextEpisode(enabled: Boolean) {
        autoplayNextEpisode = enabled
        BelvaLinDesktopSettingsStore.saveAutoplayNextEpisode(enabled)
    }

    fun updatePreferredAudioLanguage(value: BelvaLinLanguagePreference) {
        preferredAudioLanguage = value
        BelvaLinDesktopSettingsStore.savePreferredAudioLanguage(value)
    }

    fun updatePreferredSubtitleLanguage(value: BelvaLinLanguagePreference) {
        preferredSubtitleLanguage = value
        BelvaLinDesktopSettingsStore.savePreferredSubtitleLanguage(value)
    }

    fun updateSubtitleBehaviour(value: BelvaLinSubtitleBehaviour) {
        subtitleBehaviour = value
        BelvaLinDesktopSettingsStore.saveSubtitleBehaviour(value)
    }

    fun updateSeekIntervalMs(value: Long) {
        // A value outside the allowed list is replaced by the default, and the default is what
        // gets saved.
        seekIntervalMs = if (value in BelvaLinDesktopSettingsStore.validSeekIntervalsMs) value else BelvaLinDesktopSettingsStore.DEFAULT_SEEK_INTERVAL_MS
        BelvaLinDesktopSettingsStore.saveSeekIntervalMs(seekIntervalMs)
    }

    fun updateLiveStreamFormat(value: LiveStreamFormat) {
        liveStreamFormat = value
        BelvaLinDesktopSettingsStore.saveLiveStreamFormat(value)
    }

    fun updateLivePreviewEnabled(enabled: Boolean) {
        livePreviewEnabled = enabled
        BelvaLinDesktopSettingsStore.saveLivePreviewEnabled(enabled)
    }

    fun updateLivePreviewDelayMs(value: Long) {
        // Example: 5,000 is stored as 3,000 and -1 as 0.
        livePreviewDelayMs = value.coerceIn(0L, 3_000L)
        BelvaLinDesktopSettingsStore.saveLivePreviewDelayMs(livePreviewDelayMs)
    }

    fun updateRememberLastChannel(enabled: Boolean) {
        rememberLastChannel = enabled
        BelvaLinDesktopSettingsStore.saveRememberLastChannel(enabled)
        // Turning remembering off also turns restoring off, in state and in storage.
        if (!enabled) {
            restoreLastChannel = false
            BelvaLinDesktopSettingsStore.saveRestoreLastChannel(false)
        }
    }

    fun updateRestoreLastChannel(enabled: Boolean) {
        // Restoring can only be on while remembering is on. Enabling it while remembering is off
        // saves false.
        restoreLastChannel = enabled && rememberLastChannel
        BelvaLinDesktopSettingsStore.saveRestoreLastChannel(restoreLastChannel)
    }

    fun updateStartupDestination(value: BelvaLinStartupDestination) {
        startupDestination = value
        BelvaLinDesktopSettingsStore.saveStartupDestination(value)
    }

    fun updateThemePreference(value: BelvaLinThemePreference) {
        themePreference = value
        BelvaLinDesktopSettingsStore.saveThemePreference(value)
    }

    fun updateDisplayDensity(value: BelvaLinDisplayDensityPreference) {
        displayDensity = value
        BelvaLinDesktopSettingsStore.saveDisplayDensity(value)
    }

    fun rememberLastUsedSection(section: BelvaLinSection) {
        // The TV Guide maps to Live TV, and the three media-server sections share one destination.
        val destination = when (section) {
            BelvaLinSection.HOME -> BelvaLinStartupDestination.HOME
            BelvaLinSection.LIVE_TV,
            BelvaLinSection.TV_GUIDE -> BelvaLinStartupDestination.LIVE_TV
            BelvaLinSection.MOVIES -> BelvaLinStartupDestination.MOVIES
            BelvaLinSection.SERIES -> BelvaLinStartupDestination.SERIES
            BelvaLinSection.LIBRARIES,
            BelvaLinSection.COLLECTIONS,
            BelvaLinSection.MEDIA_SERVERS -> BelvaLinStartupDestination.MEDIA_SERVER
            else -> null
        } ?: return
        lastUsedDestination = destination
        BelvaLinDesktopSettingsStore.saveLastUsedDestination(destination)
    }

    /**
     * LAST_USED resolves to the remembered destination; any other choice is returned as it is.
     */
    fun resolvedStartupDestination(): BelvaLinStartupDestination {
        return if (startupDestination == BelvaLinStartupDestination.LAST_USED) {
            lastUsedDestination
        } else {
            startupDestination
        }
    }

    fun updateHomeDestinationEnabled(
        destination: BelvaLinHomeDestination,
        enabled: Boolean,
    ) {
        val available = availableHomeDestinations()
        val visible = enabledHomeDestinations.filter { it in available }.toSet()
        // The last visible destination cannot be hidden. Example: with only LIVE_TV visible,
        // disabling LIVE_TV is ignored, while disabling a destination that is not available is
        // always allowed.
        val canHideDestination = enabled || destination !in visible || visible.size > 1
        if (!canHideDestination) return

        enabledHomeDestinations = if (enabled) {
            enabledHomeDestinations + destination
        } else {
            enabledHomeDestinations - destination
        }
        BelvaLinDesktopSettingsStore.saveHomeDestinationEnabled(destination, enabled)
    }

    fun updateHomeDestinationOrder(order: List<BelvaLinHomeDestination>) {
        // Duplicates are removed and every missing entry is appended in declaration order.
        // Example: [SERIES, LIVE_TV, SERIES] becomes SERIES, LIVE_TV, then every other
        // destination.
        homeDestinationOrder = (order.distinct() + BelvaLinHomeDestination.entries.filterNot(order::contains))
        BelvaLinDesktopSettingsStore.saveHomeDestinationOrder(homeDestinationOrder)
    }

    /**
     * Availability follows the connected sources: three destinations for IPTV and three for the
     * media server.
     */
    fun availableHomeDestinations(): Set<BelvaLinHomeDestination> = buildSet {
        if (iptvSession != null) {
            add(BelvaLinHomeDestination.LIVE_TV)
            add(BelvaLinHomeDestination.MOVIES)
            add(BelvaLinHomeDestination.SERIES)
        }
        if (mediaServerSession != null) {
            add(BelvaLinHomeDestination.MEDIA_SERVER_LIBRARIES)
            add(BelvaLinHomeDestination.MEDIA_SERVER_COLLECTIONS)
            add(BelvaLinHomeDestination.MEDIA_SERVER_HUB)
        }
    }

    fun visibleHomeDestinations(source: BelvaLinHomeSource): List<BelvaLinHomeDestination> {
        val available = availableHomeDestinations()
        // Keeps the user's order and keeps only entries of the given source that are enabled and
        // available.
        return homeDestinationOrder
            .filter { it.source == source && it in enabledHomeDestinations && it in available }
    }

    fun updateHomeShortcutEnabled(
        shortcut: BelvaLinHomeShortcut,
        enabled: Boolean,
    ) {
        // Unlike destinations, any shortcut can be disabled, including the last one.
        enabledHomeShortcuts = if (enabled) {
            enabledHomeShortcuts + shortcut
        } else {
            enabledHomeShortcuts - shortcut
        }
        BelvaLinDesktopSettingsStore.saveHomeShortcutEnabled(shortcut, enabled)
    }

    fun updateHomeShortcutOrder(order: List<BelvaLinHomeShortcut>) {
        // Same normalisation as updateHomeDestinationOrder: duplicates are removed and missing
        // shortcuts are appended.
        homeShortcutOrder = (order.distinct() + BelvaLinHomeShortcut.entries.filterNot(order::contains))
        BelvaLinDesktopSettingsStore.saveHomeShortcutOrder(homeShortcutOrder)
    }

    /**
     * Always the same five shortcuts; visibleHomeShortcuts applies the session checks.
     */
    fun availableHomeShortcuts(): Set<BelvaLinHomeShortcut> = setOf(
        BelvaLinHomeShortcut.FAVOURITES,
        BelvaLinHomeShortcut.SEARCH,
        BelvaLinHomeShortcut.ACCOUNTS,
        BelvaLinHomeShortcut.MULTIVIEW,
        BelvaLinHomeShortcut.SPORTS,
    )

    fun visibleHomeShortcuts(group: BelvaLinHomeShortcutGroup): List<BelvaLinHomeShortcut> {
        val available = availableHomeShortcuts()
        // Besides group, enabled and available, each shortcut needs its source: Search needs
        // either connection, Accounts is always shown, and the others need IPTV.
        return homeShortcutOrder.filter { shortcut ->
            shortcut.group == group &&
                shortcut in enabledHomeShortcuts &&
                shortcut in available &&
                when (shortcut) {
                    BelvaLinHomeShortcut.FAVOURITES -> iptvSession != null
                    BelvaLinHomeShortcut.SEARCH -> iptvSession != null || mediaServerSession != null
                    BelvaLinHomeShortcut.ACCOUNTS -> true
                    BelvaLinHomeShortcut.MULTIVIEW,
                    BelvaLinHomeShortcut.SPORTS -> iptvSession != null
                }
        }
    }

    /**
     * The unfiltered provider lists, so preference screens can show hidden categories too.
     */
    fun categorySource(section: BelvaLinIptvCategorySection): List<XtreamCategory> =
        when (section) {
            BelvaLinIptvCategorySection.LIVE_TV -> allLiveCategories
            BelvaLinIptvCategorySection.MOVIES -> allMovieCategories
            BelvaLinIptvCategorySection.SERIES -> allSeriesCategories
        }

    fun categoryPreferences(section: BelvaLinIptvCategorySection): BelvaLinIptvCategoryPreferences {
        // Read so callers are recomposed when the stored preferences change.
        categoryPreferencesRevision
        // Without a session, default preferences are returned.
        return iptvSession
            ?.let { session -> BelvaLinIptvCategoryStore.load(session, section) }
            ?: BelvaLinIptvCategoryPreferences()
    }

    suspend fun setCategoryHidden(
        section: BelvaLinIptvCategorySection,
        categoryId: String,
        hidden: Boolean,
    ) {
        val session = iptvSession ?: return
        // Load, change and save, then increase the revision and apply the preferences to the
        // screens. The same steps repeat in the methods below.
        val current = BelvaLinIptvCategoryStore.load(session, section)
        BelvaLinIptvCategoryStore.save(
            session = session,
            section = section,
            preferences = current.copy(
                hiddenIds = if (hidden) current.hiddenIds + categoryId else current.hiddenIds - categoryId,
            ),
        )
        categoryPreferencesRevision++
        applyCategoryPreferencesAndReload(session, section)
    }

    suspend fun setAllCategoriesHidden(
        section: BelvaLinIptvCategorySection,
        hidden: Boolean,
    ) {
        val session = iptvSession ?: return
        val current = BelvaLinIptvCategoryStore.load(session, section)
        // Hiding all uses every non-blank provider id. Unhiding clears the whole hidden set,
        // including ids of categories the provider no longer lists.
        val categoryIds = categorySource(section)
            .map(XtreamCategory::id)
            .filter(String::isNotBlank)
            .toSet()
        BelvaLinIptvCategoryStore.save(
            session = session,
            section = section,
            preferences = current.copy(hiddenIds = if (hidden) categoryIds else emptySet()),
        )
        categoryPreferencesRevision++
        applyCategoryPreferencesAndReload(session, section)
    }

    suspend fun setCategoryPinned(
        section: BelvaLinIptvCategorySection,
        categoryId: String,
        pinned: Boolean,
    ) {
        val session = iptvSession ?: return
        val current = BelvaLinIptvCategoryStore.load(session, section)
        BelvaLinIptvCategoryStore.save(
            session = session,
            section = section,
            preferences = current.copy(
                pinnedIds = if (pinned) current.pinnedIds + categoryId else current.pinnedIds - categoryId,
            ),
        )
        categoryPreferencesRevision++
        applyCategoryPreferencesAndReload(session, section)
    }

    suspend fun moveCategory(
        section: BelvaLinIptvCategorySection,
        categoryId: String,
        direction: Int,
    ) {
        val session = iptvSession ?: return
        // Moves one category by direction steps within the section's saved order.
        val providerCategories = categorySource(section)
        val current = BelvaLinIptvCategoryStore.load(session, section)
        // Saved order first (only ids the provider still has), then any new provider ids, without duplicates.
        val known = buildList {
            current.orderedIds
                .filter { id -> providerCategories.any { it.id == id } }
                .forEach { if (it !in this) add(it) }
            providerCategories.forEach { if (it.id !in this) add(it.id) }
        }.toMutableList()
        // An id the provider no longer lists cannot be moved.
        val from = known.indexOf(categoryId)
        if (from < 0) return
        // The target is clamped to the list. Example: with [a, b, c], moving b by -1 gives [b, a,
        // c]; moving a by -5 clamps to 0, which equals its current position, so nothing is saved.
        val to = (from + direction).coerceIn(0, known.lastIndex)
        if (to == from) return
        val item = known.removeAt(from)
        known.add(to, item)
        // The saved order then names every current provider category, so later moves start from a
        // full list.
        BelvaLinIptvCategoryStore.save(
            session = session,
            section = section,
            preferences = current.copy(orderedIds = known),
        )
        categoryPreferencesRevision++
        applyCategoryPreferencesAndReload(session, section)
    }

    suspend fun resetCategorySection(section: BelvaLinIptvCategorySection) {
        val activeSession = iptvSession ?: return
        // Clears the stored preferences for one section; the other sections keep theirs.
        BelvaLinIptvCategoryStore.resetSection(activeSession, section)
        categoryPreferencesRevision += 1

        applyCategoryPreferencesAndReload(activeSession, section)
    }

    fun isChannelFavourite(streamId: String): Boolean = favouriteChannelIds.contains(streamId)

    fun isMovieFavourite(movieId: String): Boolean = favouriteMovieIds.contains(movieId)

    fun isSeriesFavourite(seriesId: String): Boolean = favouriteSeriesIds.contains(seriesId)

    suspend fun toggleChannelFavourite(stream: XtreamStream): Boolean {
        val activeSession = iptvSession ?: return false
        // The store flips the favourite and returns the new state.
        val favourite = BelvaLinIptvStateStore.toggleFavouriteChannel(activeSession, stream.id)
        favouriteChannelIds = if (favourite) {
            favouriteChannelIds + stream.id
        } else {
            favouriteChannelIds - stream.id
        }
        // The list is rebuilt at once from the full catalogue; refreshFavourites then reloads all
        // three favourite sets from the store.
        favouriteChannels = XtreamContentRepository.getAllLiveStreams(activeSession)
            .getOrDefault(emptyList())
            .filter { it.id in favouriteChannelIds }

        refreshFavourites(activeSession)

        // While the favourites category is shown, its list updates in place.
        if (selectedIptvCategoryId == FAVOURITE_CHANNELS_ID) {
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

        // When the last favourite is removed while favourites are shown, the selection moves to
        // the first real category. Load errors here give an empty list instead of an error
        // message.
        if (selectedMovieCategoryId == FAVOURITE_MOVIES_ID) {
            if (favouriteMovies.isNotEmpty()) {
                movies = favouriteMovies
            } else {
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

        // Same handling as for movies, applied to the series favourites.
        if (selectedSeriesCategoryId == FAVOURITE_SERIES_ID) {
            if (favouriteSeries.isNotEmpty()) {
                series = favouriteSeries
            } else {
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

    /**
     * Errors and a missing session both give an empty list.
     */
    suspend fun allMovies(): List<XtreamMovie> {
        val session = iptvSession ?: return emptyList()
        return XtreamContentRepository.getAllMovies(session).getOrElse { emptyList() }
    }

    suspend fun allSeries(): List<XtreamSeries> {
        val session = iptvSession ?: return emptyList()
        return XtreamContentRepository.getAllSeries(session).getOrElse { emptyList() }
    }

    /** Series of the whole catalogue whose names contain the query, ignoring case: prefix matches first, then alphabetical. */
    suspend fun searchSeries(query: String): List<XtreamSeries> =
        allSeries()
            .asSequence()
            .filter { it.name.contains(query, ignoreCase = true) }
            .sortedWith(SeriesSearchNameComparator(SeriesSearchPrefixComparator(query)))
            .toList()

    fun requestMovie(movie: XtreamMovie) { requestedMovie = movie }
    fun clearRequestedMovie() { requestedMovie = null }
    fun requestSeries(show: XtreamSeries) { requestedSeries = show }
    fun clearRequestedSeries() { requestedSeries = null }
    /**
     * A blank category id stores the requested channel without switching category.
     */
    suspend fun requestLiveChannel(stream: XtreamStream) { requestedLiveChannelId = stream.id; if (stream.categoryId.isNotBlank()) selectIptvCategory(stream.categoryId) }
    /**
     * Returns the request and clears it in one step, so each request is handled once.
     */
    fun consumeRequestedLiveChannelId(): String? = requestedLiveChannelId.also { requestedLiveChannelId = null }

    fun playLive(stream: XtreamStream, openPlayer: Boolean = false) {
        // A normal play ends any Football sequence first and puts back the normal channel list.
        restoreNormalLiveGroup()
        playLiveInternal(stream, openPlayer = openPlayer, sourceLabel = "Live TV")
    }

    fun playFootballLive(stream: XtreamStream, group: List<XtreamStream>) {
        // Preserve the user's normal group before starting the temporary
        // Football sequence.
        val safeGroup = group.distinctBy { it.id }
        // The group keeps the first copy of each id. The chosen stream must be in the group,
        // otherwise nothing happens.
        if (safeGroup.none { it.id == stream.id }) return
        if (temporaryLivePlaybackGroup == null) liveStreamsBeforeTemporaryGroup = liveStreams
        temporaryLivePlaybackGroup = safeGroup
        liveStreams = safeGroup
        playLiveInternal(stream, openPlayer = true, sourceLabel = "Football")
    }

    private fun playLiveInternal(stream: XtreamStream, openPlayer: Boolean, sourceLabel: String) {
        val session = iptvSession ?: return
        // The previous channel changes only when a different channel starts.
        activeLiveStream?.takeIf { it.id != stream.id }?.let { previousLiveStream = it }
        activeLiveStream = stream
        if (rememberLastChannel) BelvaLinDesktopSettingsStore.saveLastChannel(stream.id, stream.categoryId)
        BelvaLinIptvStateStore.recordRecentChannel(session, stream)
        recentChannels = BelvaLinIptvStateStore.loadRecentChannels(session)
        // The list refreshes only while the recent category is shown and no temporary group
        // replaces it.
        if (temporaryLivePlaybackGroup == null && selectedIptvCategoryId == RECENT_CHANNELS_CATEGORY_ID) liveStreams = recentChannels
        // The guide is emptied and marked as loading; refreshLivePlayerEpg fills it for this
        // stream.
        livePlayerEpg = emptyList()
        livePlayerEpgLoading = true
        // The primary URL follows the chosen format and the alternate uses the other one.
        // filterNot drops the alternate when both URLs are equal.
        val preferred = liveStreamFormat == LiveStreamFormat.HLS
        val primary = XtreamClient.buildLiveStreamUrl(session, stream, preferHls = preferred)
        val alternate = XtreamClient.buildLiveStreamUrl(session, stream, preferHls = !preferred)
        val request = PlaybackRequest(
            url = primary,
            title = stream.name,
            subtitle = sourceLabel,
            isLive = true,
            startupTimeoutMs = 12_000L,
            fallbackUrls = listOf(alternate).filterNot { it == primary },
        )
        playbackSession = DesktopPlaybackSession(DesktopPlaybackType.LIVE_TV, stream.id, stream.name, sourceLabel, stream.iconUrl, request)
        // Live playback can stay in the preview unless the caller asks for the player.
        playbackPresentation = if (openPlayer) DesktopPlaybackPresentation.PLAYER else DesktopPlaybackPresentation.PREVIEW
        playerWindowFullscreen = false
        playerEngine.open(request)
    }

    fun switchLiveChannel(delta: Int) {
        val group = temporaryLivePlaybackGroup ?: liveStreams
        if (group.isEmpty()) return
        val currentId = activeLiveStream?.id ?: playbackSession?.mediaId
        // A current channel that is not in the group counts as index 0.
        val index = group.indexOfFirst { it.id == currentId }.takeIf { it >= 0 } ?: 0
        // Wraps at both ends. With five channels, index 4 plus 1 gives 0, and index 0 minus 1
        // gives 4.
        val next = group[(index + delta).floorMod(group.size)]
        // Inside a Football group, playLiveInternal is called directly, because playLive would end
        // the group.
        if (temporaryLivePlaybackGroup != null) playLiveInternal(next, openPlayer = true, sourceLabel = "Football") else playLive(next, openPlayer = true)
    }

    fun returnToPreviousLiveChannel() {
        // In a Football group, the previous channel means the one before the current channel in
        // the group.
        if (temporaryLivePlaybackGroup != null) { switchLiveChannel(-1); return }
        val previous = previousLiveStream ?: return
        val current = activeLiveStream
        // The two fields swap, so repeated calls toggle between the same two channels.
        activeLiveStream = previous
        previousLiveStream = current
        val session = iptvSession ?: return
        if (rememberLastChannel) BelvaLinDesktopSettingsStore.saveLastChannel(previous.id, previous.categoryId)
        BelvaLinIptvStateStore.recordRecentChannel(session, previous)
        recentChannels = BelvaLinIptvStateStore.loadRecentChannels(session)
        if (selectedIptvCategoryId == RECENT_CHANNELS_CATEGORY_ID) liveStreams = recentChannels
        livePlayerEpg = emptyList(); livePlayerEpgLoading = true
        val preferred = liveStreamFormat == LiveStreamFormat.HLS
        val primary = XtreamClient.buildLiveStreamUrl(session, previous, preferHls = preferred)
        val alternate = XtreamClient.buildLiveStreamUrl(session, previous, preferHls = !preferred)
        // Builds the same request as playLiveInternal, always labelled "Live TV" and always opened
        // in the full player.
        val request = PlaybackRequest(primary, previous.name, "Live TV", isLive = true, startupTimeoutMs = 12_000L, fallbackUrls = listOf(alternate).filterNot { it == primary })
        playbackSession = DesktopPlaybackSession(DesktopPlaybackType.LIVE_TV, previous.id, previous.name, "Live TV", previous.iconUrl, request)
        playbackPresentation = DesktopPlaybackPresentation.PLAYER; playerWindowFullscreen = false
        playerEngine.open(request)
    }

    fun playMovie(movie: XtreamMovie, startPositionMs: Long = 0L, durationText: String? = null) {
        val session = iptvSession ?: return
        // The start position is clamped to at least 0, and the duration hint comes from
        // parseMediaDurationMs, which gives null when the text cannot be read.
        val request = PlaybackRequest(XtreamClient.buildMovieStreamUrl(session, movie), movie.name, "Movie", startPositionMs.coerceAtLeast(0L), parseMediaDurationMs(durationText), isLive = false)
        playbackSession = DesktopPlaybackSession(DesktopPlaybackType.MOVIE, movie.id, movie.name, "Movie", movie.posterUrl, request, movie = movie)
        playbackPresentation = DesktopPlaybackPresentation.PLAYER; playerWindowFullscreen = false
        playerEngine.open(request)
    }

    fun playEpisode(series: XtreamSeries, episodes: List<XtreamEpisode>, episode: XtreamEpisode, startPositionMs: Long) {
        val session = iptvSession ?: return
        // Pads each number to at least two digits: season 1, episode 5 gives "S01E05", while
        // episode 105 stays "E105".
        val code = "S${episode.seasonNumber.toString().padStart(2,'0')}E${episode.episodeNumber.toString().padStart(2,'0')}"
        val request = PlaybackRequest(XtreamClient.buildSeriesEpisodeUrl(session, episode), episode.title, "${series.name} • $code", startPositionMs.coerceAtLeast(0L), parseMediaDurationMs(episode.duration), isLive = false)
        // The queue is stored sorted by season and then episode, whatever order the caller passed.
        playbackSession = DesktopPlaybackSession(DesktopPlaybackType.EPISODE, episode.id, episode.title, "${series.name} • $code", episode.imageUrl, request, series = series, episode = episode, episodeQueue = episodes.sortedWith(compareBy<XtreamEpisode> { it.seasonNumber }.thenBy { it.episodeNumber }))
        playbackPresentation = DesktopPlaybackPresentation.PLAYER; playerWindowFullscreen = false
        playerEngine.open(request)
    }

    /**
     * Plays the session's next episode, resuming from saved progress when it is resumable.
     */
    fun playNextEpisode() {
        val current = playbackSession ?: return
        val series = current.series ?: return
        val next = current.nextEpisode ?: return
        // Progress of the current episode is saved before the next one replaces the session.
        saveCurrentPlaybackProgress()
        // Resumes only from resumable progress; otherwise the episode starts from 0.
        val resume = iptvSession
            ?.let { session -> BelvaLinIptvStateStore.loadEpisodeProgress(session, next.id) }
            ?.takeIf { progress -> progress.resumable }
            ?.positionMs ?: 0L
        playEpisode(
            series = series,
            episodes = current.episodeQueue,
            episode = next,
            startPositionMs = resume
        )
    }

    fun movieProgress(movieId: String): BelvaLinIptvStateStore.PlaybackProgress? {
        val session = iptvSession ?: return null
        return BelvaLinIptvStateStore.loadMovieProgress(session, movieId)
    }

    fun allMovieProgress(): Map<String, BelvaLinIptvStateStore.PlaybackProgress> {
        return iptvSession?.let(BelvaLinIptvStateStore::loadAllMovieProgress).orEmpty()
    }

    fun allEpisodeProgress(): List<BelvaLinIptvStateStore.PlaybackProgress> {
        return iptvSession?.let(BelvaLinIptvStateStore::loadAllEpisodeProgress).orEmpty()
    }

    /**
     * Every movie with progress marked watched.
     */
    fun watchedMovieIds(): Set<String> {
        return allMovieProgress().values
            .filter { it.watched }
            .mapTo(mutableSetOf()) { it.itemId }
    }

    fun movieInProgressIds(): Set<String> {
        return allMovieProgress().values
            .filter { it.resumable }
            .mapTo(mutableSetOf()) { it.itemId }
    }

    fun watchedSeriesIds(): Set<String> {
        return iptvSession?.let(BelvaLinIptvStateStore::loadWatchedSeriesIds).orEmpty()
    }

    /**
     * Series with resumable episodes, plus series whose progress has no known duration and was
     * updated in the last four hours.
     */
    fun seriesInProgressIds(): Set<String> {
        return allEpisodeProgress()
            .asSequence()
            .filter { progress ->
                when {
                    // Example: resumable progress counts; a record without a timestamp does not; a
                    // record with a known duration that is not resumable does not; a record
                    // without a duration updated 3 hours ago counts, but one updated 5 hours ago
                    // does not.
                    progress.resumable -> true
                    progress.updatedAtMs <= 0L -> false
                    progress.durationMs > 0L -> false
                    else -> (System.currentTimeMillis() - progress.updatedAtMs) <= 4L * 60L * 60L * 1000L
                }
            }
            .mapNotNull { progress ->
                progress.seriesId?.takeIf { it.isNotBlank() }
            }
            .toSet()
    }

    fun episodeProgress(episodeId: String): BelvaLinIptvStateStore.PlaybackProgress? {
        val session = iptvSession ?: return null
        return BelvaLinIptvStateStore.loadEpisodeProgress(session, episodeId)
    }

    fun seriesProgress(seriesId: String): Map<String, BelvaLinIptvStateStore.PlaybackProgress> {
        return iptvSession?.let { session -> BelvaLinIptvStateStore.loadSeriesProgress(session, seriesId) }.orEmpty()
    }

    fun toggleMovieWatched(movieId: String) {
        val session = iptvSession ?: return
        // With no saved progress, the movie counts as unwatched, so the first toggle marks it
        // watched.
        val current = BelvaLinIptvStateStore.loadMovieProgress(session, movieId)
        BelvaLinIptvStateStore.setMovieWatched(session, movieId, current?.watched != true)
        playbackProgressRevision += 1
    }

    fun setEpisodeWatched(
        series: XtreamSeries,
        episode: XtreamEpisode,
        watched: Boolean
    ) {
        val session = iptvSession ?: return
        BelvaLinIptvStateStore.setEpisodeWatched(session, series, episode, watched)
        playbackProgressRevision += 1
    }

    fun setSeriesWatched(
        series: XtreamSeries,
        episodes: List<XtreamEpisode>,
        watched: Boolean
    ) {
        val session = iptvSession ?: return
        if (watched) {
            BelvaLinIptvStateStore.markSeriesWatched(session, series, episodes)
        } else {
            BelvaLinIptvStateStore.markSeriesUnwatched(session, series.id)
        }
        playbackProgressRevision += 1
    }

    fun syncSeriesWatchedState(seriesId: String, episodes: List<XtreamEpisode>) {
        val session = iptvSession ?: return
        // An empty episode list returns early, so a series is never marked watched from nothing.
        if (episodes.isEmpty()) return
        val progressByEpisode = BelvaLinIptvStateStore.loadSeriesProgress(session, seriesId)
        val allEpisodesWatched = episodes.all { episode -> progressByEpisode[episode.id]?.watched == true }
        val wasMarked = BelvaLinIptvStateStore.loadWatchedSeriesIds(session).contains(seriesId)
        // Writes only when the stored mark differs from the episode state, and increases the
        // revision only then.
        if (allEpisodesWatched != wasMarked) {
            BelvaLinIptvStateStore.setSeriesWatched(session, seriesId, allEpisodesWatched)
            playbackProgressRevision += 1
        }
    }

    /**
     * Reads the engine position at this moment. Live TV records nothing, and media-server progress
     * is reported to the server rather than stored locally, without increasing the revision.
     */
    fun saveCurrentPlaybackProgress() {
        val session = playbackSession ?: return
        val snapshot = playerEngine.state
        when (session.type) {
            DesktopPlaybackType.MOVIE -> {
                val iptv = iptvSession ?: return
                val movie = session.movie ?: return
                BelvaLinIptvStateStore.saveMovieProgress(
                    session = iptv,
                    movie = movie,
                    positionMs = snapshot.positionMs,
                    durationMs = snapshot.durationMs
                )
                playbackProgressRevision += 1
            }
            DesktopPlaybackType.EPISODE -> {
                val iptv = iptvSession ?: return
                val series = session.series ?: return
                val episode = session.episode ?: return
                BelvaLinIptvStateStore.saveEpisodeProgress(
                    session = iptv,
                    series = series,
                    episode = episode,
                    positionMs = snapshot.positionMs,
                    durationMs = snapshot.durationMs
                )
                playbackProgressRevision += 1
            }
            DesktopPlaybackType.MEDIA_SERVER -> {
                val mediaServer = mediaServerSession ?: return
                val item = session.mediaServerItem ?: return
                val playSessionId = session.mediaServerPlaySessionId ?: return
                MediaServerClient.reportPlaybackProgress(
                    session = mediaServer,
                    item = item,
                    playSessionId = playSessionId,
                    positionMs = snapshot.positionMs,
                    paused = snapshot.status == PlayerStatus.PAUSED
                )
            }
            DesktopPlaybackType.LIVE_TV -> Unit
        }
    }

    fun showPlaybackPlayer() {
        if (playbackSession == null) return
        playbackPresentation = DesktopPlaybackPresentation.PLAYER
    }

    /**
     * Three outcomes: a Football live session stops fully and restores the normal list; other live
     * playback returns to the preview and keeps playing; anything else saves progress and stops.
     */
    fun exitPlayerToUi() {
        val session = playbackSession ?: return
        playerWindowFullscreen = false
        if (session.type == DesktopPlaybackType.LIVE_TV && temporaryLivePlaybackGroup != null) {
            stopPlayback()
            return
        }
        if (session.type == DesktopPlaybackType.LIVE_TV) {
            playbackPresentation = DesktopPlaybackPresentation.PREVIEW
            return
        }
        saveCurrentPlaybackProgress()
        stopPlayback()
    }

    suspend fun refreshLivePlayerEpg(streamId: String) {
        val session = iptvSession ?: return
        livePlayerEpgLoading = true
        val result = XtreamGuideRepository.loadStream(session, streamId)
        // Programmes are applied only while the same stream is still playing, so a late answer for
        // an earlier channel does not replace the guide. A failed load leaves the list unchanged.
        result.getOrNull()?.let { programmes ->
            if (playbackSession?.mediaId == streamId) livePlayerEpg = programmes
        }
        // The flag is cleared only for the stream still playing; a channel switch already set it
        // for the new stream.
        if (playbackSession?.mediaId == streamId) livePlayerEpgLoading = false
    }

    fun returnLiveToPreview() {
        val session = playbackSession ?: return
        // Only live playback can return to the preview.
        if (session.type != DesktopPlaybackType.LIVE_TV) return
        playbackPresentation = DesktopPlaybackPresentation.PREVIEW
        playerWindowFullscreen = false
    }

    fun updatePlayerWindowFullscreen(fullscreen: Boolean) {
        // Fullscreen is ignored while nothing is playing.
        if (playbackSession == null) return
        playerWindowFullscreen = fullscreen
    }

    fun updateMultiViewWindowFullscreen(fullscreen: Boolean) {
        multiViewWindowFullscreen = fullscreen
    }

    fun updateLivePreviewBounds(bounds: Rect) {
        livePreviewBounds = bounds
    }

    fun clearLivePreviewBounds() {
        livePreviewBounds = null
    }

    /** Whether a playback session is open, in the preview or in the player. */
    val playbackOpen: Boolean get() = playbackSession != null

    /**
     * Holds the running prefetch loop so that starting and stopping it replace or cancel the same
     * job.
     */
    private var iptvLiveTvPrefetchJob: Job? = null

    /**
     * While Live TV is open, keeps the guide of the channels it shows loaded ahead: every interval
     * the guide repository refetches those whose programmes run out within its refresh margin, so
     * the cached guide is ready when the screen or the TV Guide shows the category again.
     */
    fun startIptvLiveTvPrefetchLoop(scope: CoroutineScope, intervalMs: Long = LIVE_TV_PREFETCH_INTERVAL_MS) {
        // Cancelling first keeps a single loop running.
        iptvLiveTvPrefetchJob?.cancel()
        iptvLiveTvPrefetchJob = scope.launch {
            while (true) {
                // The screen loads its category when it opens, so the first refresh waits one interval.
                delay(intervalMs)
                // Because the delay comes first in the loop, skipping without a session still
                // waits a full interval before checking again.
                val session = iptvSession ?: continue
                val streams = liveStreams
                // Only streams currently listed are prefetched; when no category is selected, the
                // literal "live" is passed as the category key.
                if (streams.isNotEmpty()) XtreamGuideRepository.loadCategory(session, selectedIptvCategoryId ?: "live", streams)
            }
        }
    }

    fun stopIptvLiveTvPrefetchLoop() {
        iptvLiveTvPrefetchJob?.cancel()
        iptvLiveTvPrefetchJob = null
    }

    /**
     * The media-server stop report is sent before the engine stops, so it reads the engine state
     * from before stopping.
     */
    fun stopPlayback() {
        if (playbackSession?.type == DesktopPlaybackType.MEDIA_SERVER) {
            reportMediaServerPlaybackStopped()
        }
        playerEngine.stop()
        playbackSession = null
        // A Football sequence ends here as well, so the normal channel list comes back.
        restoreNormalLiveGroup()
        playbackPresentation = DesktopPlaybackPresentation.PREVIEW
        playerWindowFullscreen = false
        livePlayerEpg = emptyList()
        livePlayerEpgLoading = false
    }

    private fun restoreNormalLiveGroup() {
        // The saved list is put back only when a temporary group was active; both fields are
        // always cleared.
        if (temporaryLivePlaybackGroup != null) {
            liveStreamsBeforeTemporaryGroup?.let { liveStreams = it }
        }
        temporaryLivePlaybackGroup = null
        liveStreamsBeforeTemporaryGroup = null
    }

    /**
     * Only closes the engine.
     */
    fun close() {
        playerEngine.close()
    }

    private fun reportMediaServerPlaybackStopped() {
        val session = playbackSession ?: return
        if (session.type != DesktopPlaybackType.MEDIA_SERVER) return
        val serverSession = mediaServerSession ?: return
        val item = session.mediaServerItem ?: return
        val playSessionId = session.mediaServerPlaySessionId ?: return
        // The report carries the engine position and whether the engine ended in the ERROR state.
        val playerState = playerEngine.state
        MediaServerClient.reportPlaybackStopped(
            serverSession,
            item,
            playSessionId,
            playerState.positionMs,
            playerState.status == PlayerStatus.ERROR
        )
    }

    /**
     * Only IPTV playback is stopped; see the comment below. Credentials, in-memory repository data
     * and all IPTV state are cleared, and the flags are reset even if an operation was still
     * running.
     */
    fun disconnectIptv() {
        // Only IPTV playback is stopped; media server playback keeps running.
        val current = playbackSession
        if (current != null && current.type != DesktopPlaybackType.MEDIA_SERVER) {
            stopPlayback()
        }
        WindowsSecureCredentialStore.clear()
        XtreamContentRepository.clearMemory()
        clearCatalogueState(clearSession = true)
        savedIptvAccounts = emptyList()
        activeIptvAccountId = null
        iptvSwitchingAccountId = null
        iptvAccountActionError = null
        iptvError = null
        iptvProgress = null
        iptvLoading = false
    }

    fun clearIptvAccountActionError() {
        iptvAccountActionError = null
    }

    fun clearIptvError() {
        iptvError = null
    }

    private suspend fun loadCatalogueViews(session: XtreamSession) {
        recentChannels = BelvaLinIptvStateStore.loadRecentChannels(session)
        // Every getOrThrow here fails the whole load; the connect and switch callers then restore
        // their snapshot.
        allLiveCategories = XtreamContentRepository.getLiveCategories(session).getOrThrow()
        allMovieCategories = XtreamContentRepository.getMovieCategories(session).getOrThrow()
        allSeriesCategories = XtreamContentRepository.getSeriesCategories(session).getOrThrow()
        // The preferences must be applied before the selections below, which pick from the
        // filtered lists.
        applyCategoryPreferences()
        refreshFavourites(session)

        // A recent or favourite live selection is not in iptvCategories, so keepOrFirst replaces
        // it with the first visible category.
        selectedIptvCategoryId = keepOrFirst(selectedIptvCategoryId, iptvCategories)
        selectedMovieCategoryId = when (val current = selectedMovieCategoryId) {
            null -> {
                when {
                    // With no selection yet, Continue Watching comes first, then favourites, then
                    // the first category. Example: a first connect with one resumable movie opens
                    // Continue Watching.
                    movieInProgressIds().isNotEmpty() -> CONTINUE_WATCHING_MOVIES_ID
                    favouriteMovies.isNotEmpty() -> FAVOURITE_MOVIES_ID
                    else -> keepOrFirst(null, movieCategories)
                }
            }
            FAVOURITE_MOVIES_ID -> {
                if (favouriteMovies.isNotEmpty()) FAVOURITE_MOVIES_ID
                else keepOrFirst(null, movieCategories)
            }
            CONTINUE_WATCHING_MOVIES_ID -> {
                if (movieInProgressIds().isNotEmpty()) CONTINUE_WATCHING_MOVIES_ID
                else keepOrFirst(null, movieCategories)
            }
            else -> keepOrFirst(current, movieCategories)
        }
        selectedSeriesCategoryId = when (val current = selectedSeriesCategoryId) {
            // Series use the same rules without a continue-watching option.
            null -> if (favouriteSeries.isNotEmpty()) FAVOURITE_SERIES_ID
            else keepOrFirst(null, seriesCategories)
            FAVOURITE_SERIES_ID -> {
                if (favouriteSeries.isNotEmpty()) FAVOURITE_SERIES_ID
                else keepOrFirst(null, seriesCategories)
            }
            else -> keepOrFirst(current, seriesCategories)
        }

        // Restore the last watched channel when both settings allow it.
        if (rememberLastChannel && restoreLastChannel) {
            val categoryId = BelvaLinDesktopSettingsStore.loadLastChannelCategoryId()
            val streamId = BelvaLinDesktopSettingsStore.loadLastChannelStreamId()
            // The stored category applies only while it is still visible. The stored stream id is
            // requested in any case.
            if (categoryId != null && iptvCategories.any { category -> category.id == categoryId }) {
                selectedIptvCategoryId = categoryId
            }
            if (streamId != null) requestedLiveChannelId = streamId
        }

        val liveCategoryId = selectedIptvCategoryId
        liveStreams = (
            if (liveCategoryId == null) emptyList()
            else XtreamContentRepository.getLiveStreams(session, liveCategoryId).getOrThrow()
        )

        val movieCategoryId = selectedMovieCategoryId
        movies = (
            when (movieCategoryId) {
                FAVOURITE_MOVIES_ID -> favouriteMovies
                // Only movies that are in progress, ordered by MovieProgressComparator using all
                // saved progress.
                CONTINUE_WATCHING_MOVIES_ID -> {
                    val inProgress = movieInProgressIds()
                    XtreamContentRepository.getAllMovies(session).getOrThrow()
                        .filter { movie -> movie.id in inProgress }
                        .sortedWith(MovieProgressComparator(allMovieProgress()))
                }
                null -> emptyList()
                else -> XtreamContentRepository.getMovies(session, movieCategoryId).getOrThrow()
            }
        )

        val seriesCategoryId = selectedSeriesCategoryId
        series = (
            when (seriesCategoryId) {
                FAVOURITE_SERIES_ID -> favouriteSeries
                null -> emptyList()
                else -> XtreamContentRepository.getSeries(session, seriesCategoryId).getOrThrow()
            }
        )
    }

    /**
     * Needs a session to load the stored preferences. The three filtered lists are always derived
     * from the unfiltered all* lists.
     */
    private fun applyCategoryPreferences() {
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

    /** Re-applies the category preferences and reloads the selected category of [section]. */
    private suspend fun applyCategoryPreferencesAndReload(
        session: XtreamSession,
        section: BelvaLinIptvCategorySection,
    ) {
        // The selection of the changed section is kept while it is still visible, otherwise the
        // first category is taken. A virtual favourites or continue-watching selection is not in
        // these lists, so it is replaced too. Only that section's items are loaded again.
        applyCategoryPreferences()
        when (section) {
            BelvaLinIptvCategorySection.LIVE_TV -> {
                selectedIptvCategoryId = keepOrFirst(selectedIptvCategoryId, iptvCategories)
                val categoryId = selectedIptvCategoryId
                liveStreams = if (categoryId != null) {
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
        // The id sets come from the store on every call, not from the in-memory sets.
        favouriteChannelIds = BelvaLinIptvStateStore.loadFavouriteChannelIds(session)
        favouriteMovieIds = BelvaLinIptvStateStore.loadFavouriteMovieIds(session)
        favouriteSeriesIds = BelvaLinIptvStateStore.loadFavouriteSeriesIds(session)

        // Catalogue failures give empty lists, so the favourite shelves empty out while the id
        // sets stay.
        val allLive = XtreamContentRepository.getAllLiveStreams(session).getOrElse { emptyList() }
        val allMovies = XtreamContentRepository.getAllMovies(session).getOrElse { emptyList() }
        val allSeries = XtreamContentRepository.getAllSeries(session).getOrElse { emptyList() }

        favouriteChannels = allLive.filter { favouriteChannelIds.contains(it.id) }
        favouriteMovies = allMovies.filter { favouriteMovieIds.contains(it.id) }
        favouriteSeries = allSeries.filter { favouriteSeriesIds.contains(it.id) }
    }

    /**
     * Runs [block] while showing [message] as progress. A failure becomes the IPTV error text;
     * cancellation is passed on. Loading state is always cleared afterwards.
     */
    private suspend fun loadSection(message: String, block: suspend () -> Unit) {
        // Sets the same shared flag that makes refreshIptv and the restore refresh return early.
        iptvLoading = true
        iptvProgress = message
        iptvError = null
        try {
            block()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (throwable: Throwable) {
            iptvError = friendlyMessage(throwable)
        } finally {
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
        // Example: with categories [7, 9], current "7" stays "7", a removed "8" gives "7", and an
        // empty list gives null.
        categories.firstOrNull()?.id
    }

    /**
     * Covers the catalogue, favourites, selections and requests, but not the loading flags,
     * errors, the saved-accounts list or playback.
     */
    private fun captureIptvConnectionSnapshot(): IptvConnectionSnapshot {
        return IptvConnectionSnapshot(
            session = iptvSession,
            contentStatus = iptvContentStatus,
            categories = iptvCategories,
            selectedCategoryId = selectedIptvCategoryId,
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

    // Gathers a media server connection's session and content lists into one value.
    private data class MediaServerConnectionSnapshot(
        val session: MediaServerSession?,
        val libraries: List<MediaServerLibrary>,
        val collections: List<MediaServerCollection>,
        val continueWatching: List<MediaServerResumeItem>,
        val favourites: List<MediaServerMediaItem>,
        val recentlyAdded: List<MediaServerMediaItem>,
        val nextUp: List<MediaServerMediaItem>,
        val playlists: List<MediaServerPlaylist>
    )

    /**
     * Writes back every field that the capture took, so a failed connect shows exactly the earlier
     * views.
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

    /**
     * Covers only the session and overview lists; loading and error fields are managed by the
     * callers.
     */
    private fun captureMediaServerConnectionSnapshot(): MediaServerConnectionSnapshot = MediaServerConnectionSnapshot(
        mediaServerSession, mediaServerLibraries, mediaServerCollections,
        mediaServerContinueWatching, mediaServerFavourites, mediaServerRecentlyAdded,
        mediaServerNextUp, mediaServerPlaylists
    )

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
     * request state is emptied.
     */
    private fun clearCatalogueState(clearSession: Boolean) {
        // The session is cleared only when asked; all other IPTV catalogue state below is emptied
        // in both cases.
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
     * Same pattern as clearCatalogueState: the session is cleared only on request, and the lists
     * always.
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

    /**
     * Checks the lowercased message in order and the first match wins: "Connection timed out"
     * gives the timeout text. Other non-blank messages are shown as they are, and a blank one
     * gives a generic text.
     */
    private fun friendlyMediaServerMessage(throwable: Throwable): String {
        val message = throwable.message.orEmpty().trim()
        val lower = message.lowercase()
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

    /**
     * Same approach as for the media server, with IPTV checks for HTTP 401, 403 and 404 and for
     * JSON. Order matters: a message containing both "timeout" and "json" gets the timeout text.
     */
    private fun friendlyMessage(throwable: Throwable): String {
        val message = throwable.message.orEmpty().trim()
        val lower = message.lowercase()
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

    /**
     * Two name pairs hold the same values, so either name matches the ids used in the category
     * lists.
     */
    companion object {
        const val FavouriteChannelsCategoryId = "__belvalin_favourite_channels__"
        const val RecentChannelsCategoryId = "__belvalin_recent_channels__"
        const val RECENT_CHANNELS_ID = "__belvalin_recent_channels__"
        const val FAVOURITE_CHANNELS_ID = "__belvalin_favourite_channels__"
        const val FAVOURITE_MOVIES_ID = "__belvalin_favourite_movies__"
        const val CONTINUE_WATCHING_MOVIES_ID = "__belvalin_continue_watching_movies__"
        const val FAVOURITE_SERIES_ID = "__belvalin_favourite_series__"
    }

    private fun Int.floorMod(modulus: Int): Int {
        // A modulus of zero or less gives 0. Otherwise the result is never negative: -1 with a
        // modulus of 5 gives 4.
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
                    // Example: "90:00" and "1:30:00" both give 5,400,000 ms. "1:x" gives null
                    // because one part is not a number, and four parts give null.
                    1 -> parts[0]
                    2 -> parts[0] * 60L + parts[1]
                    3 -> parts[0] * 3_600L + parts[1] * 60L + parts[2]
                    else -> return null
                }
                seconds.coerceAtLeast(0L) * 1_000L
            }
    }
}

/**
 * Same value as RECENT_CHANNELS_ID. The live play methods compare the selection against it.
 */
private const val RECENT_CHANNELS_CATEGORY_ID = "__belvalin_recent_channels__"

/**
 * Five minutes, which is 300,000 ms between guide prefetch passes.
 */
private const val LIVE_TV_PREFETCH_INTERVAL_MS = 5L * 60L * 1_000L
