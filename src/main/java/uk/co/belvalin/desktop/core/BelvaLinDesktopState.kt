package uk.co.belvalin.desktop.core

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import uk.co.belvalin.desktop.data.iptv.BelvaLinDesktopSettingsStore
import uk.co.belvalin.desktop.data.iptv.StoredXtreamCredentials
import uk.co.belvalin.desktop.data.iptv.XtreamCategory
import uk.co.belvalin.desktop.data.iptv.XtreamContentRepository
import uk.co.belvalin.desktop.data.iptv.XtreamSession
import uk.co.belvalin.desktop.data.iptv.XtreamStream
import uk.co.belvalin.desktop.player.MediaPlayerEngine
import uk.co.belvalin.desktop.player.WindowsMpvPlayerEngine
import uk.co.belvalin.desktop.update.BelvaLinUpdateManager

class BelvaLinDesktopState {
    internal val updateManager = BelvaLinUpdateManager()
    /**
     * Keyed by token so each registration can be removed on its own. Insertion order decides which
     * handler is on top.
     */
    private val backHandlers = LinkedHashMap<Long, () -> Unit>()
    private var backHandlerSequence = 0L

    fun registerBackHandler(handler: () -> Unit): Long {
        // Tokens start at 1 and are never reused. A stale token can therefore never remove a
        // handler registered later.
        backHandlerSequence += 1L
        val token = backHandlerSequence
        backHandlers[token] = handler
        return token
    }

    /**
     * Removing an unknown or already removed token does nothing, so calling this twice is
     * harmless.
     */
    fun unregisterBackHandler(token: Long) {
        backHandlers.remove(token)
    }

    // The most recently registered handler takes the back action.
    fun handleBackNavigation(): Boolean {
        // LinkedHashMap keeps insertion order, so the last entry is the newest handler still
        // registered. Once it unregisters, the one before it takes over again. An empty map
        // returns false so the caller can apply its own back behaviour.
        val handler = backHandlers.entries.lastOrNull()?.value ?: return false
        // The handler runs while still registered. If it should fire only once, it has to
        // unregister itself.
        handler()
        return true
    }

    /**
     * Readers observe these through Compose state. Only this class can assign them.
     */
    var iptvSession by mutableStateOf<XtreamSession?>(null)
        private set
    var savedIptvAccounts by mutableStateOf<List<StoredXtreamCredentials>>(emptyList())
        private set
    var activeIptvAccountId by mutableStateOf<String?>(null)
        private set
    var iptvSwitchingAccountId by mutableStateOf<String?>(null)
        private set
    var iptvAccountActionError by mutableStateOf<String?>(null)
        private set
    /**
     * Derived on each read and never stored. It is null when no account is active or the active id
     * is not among the saved accounts. If ids repeat, the first match wins.
     */
    val activeStoredIptvAccount: StoredXtreamCredentials?
        get() = savedIptvAccounts.firstOrNull { account ->
            account.id == activeIptvAccountId
        }
    var iptvContentStatus by mutableStateOf<XtreamContentRepository.ContentStatus?>(null)
        private set
    var iptvCategories by mutableStateOf<List<XtreamCategory>>(emptyList())
        private set
    var selectedIptvCategoryId by mutableStateOf<String?>(null)
        private set
    private var liveStreams by mutableStateOf<List<XtreamStream>>(emptyList())
    /**
     * Plain fields, not Compose state. Changing either one does not trigger recomposition by
     * itself.
     */
    private var temporaryLivePlaybackGroup: List<XtreamStream>? = null
    private var liveStreamsBeforeTemporaryGroup: List<XtreamStream>? = null
    private var recentChannels by mutableStateOf<List<XtreamStream>>(emptyList())
    private var favouriteChannelIds by mutableStateOf<Set<String>>(emptySet())
    private var favouriteMovieIds by mutableStateOf<Set<String>>(emptySet())
    private var favouriteSeriesIds by mutableStateOf<Set<String>>(emptySet())
    private var favouriteChannels by mutableStateOf<List<XtreamStream>>(emptyList())
    private var favouriteMovies by mutableStateOf<List<XtreamStream>>(emptyList())
    private var favouriteSeries by mutableStateOf<List<XtreamStream>>(emptyList())
    /**
     * Revision counters are held in state, so bumping the value notifies every reader even when
     * the underlying data is unchanged.
     */
    private var categoryPreferencesRevision by mutableStateOf(0)
    private var activeLiveStream by mutableStateOf<XtreamStream?>(null)
    private var previousLiveStream by mutableStateOf<XtreamStream?>(null)
    private var playbackProgressRevision by mutableStateOf(0)
    /**
     * Each setting is read from the store once, when this object is built. Later writes to the
     * store are not seen here unless the field is assigned again.
     */
    private var liveTvView by mutableStateOf(BelvaLinDesktopSettingsStore.loadLiveTvView())
    private var autoplayNextEpisode by mutableStateOf(BelvaLinDesktopSettingsStore.loadAutoplayNextEpisode())
    private var preferredAudioLanguage by mutableStateOf(BelvaLinDesktopSettingsStore.loadPreferredAudioLanguage())
    private var preferredSubtitleLanguage by mutableStateOf(BelvaLinDesktopSettingsStore.loadPreferredSubtitleLanguage())
    private var subtitleBehaviour by mutableStateOf(BelvaLinDesktopSettingsStore.loadSubtitleBehaviour())
    private var seekIntervalMs by mutableStateOf(BelvaLinDesktopSettingsStore.loadSeekIntervalMs())
    private var liveStreamFormat by mutableStateOf(BelvaLinDesktopSettingsStore.loadLiveStreamFormat())
    private var livePreviewEnabled by mutableStateOf(BelvaLinDesktopSettingsStore.loadLivePreviewEnabled())
    private var livePreviewDelayMs by mutableStateOf(BelvaLinDesktopSettingsStore.loadLivePreviewDelayMs())
    private var rememberLastChannel by mutableStateOf(BelvaLinDesktopSettingsStore.loadRememberLastChannel())
    private var restoreLastChannel by mutableStateOf(BelvaLinDesktopSettingsStore.loadRestoreLastChannel())
    private var startupDestination by mutableStateOf(BelvaLinDesktopSettingsStore.loadStartupDestination())
    private var lastUsedDestination by mutableStateOf(BelvaLinDesktopSettingsStore.loadLastUsedDestination())
    private var themePreference by mutableStateOf(BelvaLinDesktopSettingsStore.loadThemePreference())
    private var displayDensity by mutableStateOf(BelvaLinDesktopSettingsStore.loadDisplayDensity())
    private var enabledHomeDestinations by mutableStateOf(BelvaLinDesktopSettingsStore.loadEnabledHomeDestinations())
    private var homeDestinationOrder by mutableStateOf(BelvaLinDesktopSettingsStore.loadHomeDestinationOrder())
    private var enabledHomeShortcuts by mutableStateOf(BelvaLinDesktopSettingsStore.loadEnabledHomeShortcuts())
    private var homeShortcutOrder by mutableStateOf(BelvaLinDesktopSettingsStore.loadHomeShortcutOrder())
    private var allLiveCategories by mutableStateOf<List<XtreamCategory>>(emptyList())
    private var allMovieCategories by mutableStateOf<List<XtreamCategory>>(emptyList())
    private var allSeriesCategories by mutableStateOf<List<XtreamCategory>>(emptyList())
    private var requestedMovie by mutableStateOf<XtreamStream?>(null)
    private var requestedSeries by mutableStateOf<XtreamStream?>(null)
    private var requestedLiveChannelId by mutableStateOf<String?>(null)
    private var movieCategories by mutableStateOf<List<XtreamCategory>>(emptyList())
    private var selectedMovieCategoryId by mutableStateOf<String?>(null)
    private var movies by mutableStateOf<List<XtreamStream>>(emptyList())
    private var seriesCategories by mutableStateOf<List<XtreamCategory>>(emptyList())
    private var selectedSeriesCategoryId by mutableStateOf<String?>(null)
    private var series by mutableStateOf<List<XtreamStream>>(emptyList())
    private var iptvLoading by mutableStateOf(false)
    private var iptvProgress by mutableStateOf<DesktopContentLoadProgress?>(null)
    private var iptvError by mutableStateOf<DesktopAppError?>(null)
    /**
     * One engine per state instance, created together with it.
     */
    private val playerEngine: MediaPlayerEngine = WindowsMpvPlayerEngine()
    private var playbackSession by mutableStateOf<DesktopPlaybackSession?>(null)
    private var playbackPresentation by mutableStateOf(DesktopPlaybackPresentation.PREVIEW)
    private var playerWindowFullscreen by mutableStateOf(false)
    private var multiViewWindowFullscreen by mutableStateOf(false)
    private var livePreviewBounds by mutableStateOf<DesktopVideoBounds?>(null)
    private var livePlayerEpg by mutableStateOf<List<DesktopEpgProgramme>>(emptyList())
    private var livePlayerEpgLoading by mutableStateOf(false)
    private var mediaServerSession by mutableStateOf<DesktopMediaServerSession?>(null)
    private var mediaServerLibraries by mutableStateOf<List<DesktopMediaLibrary>>(emptyList())
    private var mediaServerCollections by mutableStateOf<List<DesktopMediaItem>>(emptyList())
    private var mediaServerContinueWatching by mutableStateOf<List<DesktopMediaItem>>(emptyList())
    private var mediaServerFavourites by mutableStateOf<List<DesktopMediaItem>>(emptyList())
    private var mediaServerRecentlyAdded by mutableStateOf<List<DesktopMediaItem>>(emptyList())
    private var mediaServerNextUp by mutableStateOf<List<DesktopMediaItem>>(emptyList())
    private var mediaServerPlaylists by mutableStateOf<List<DesktopMediaItem>>(emptyList())
    private var mediaServerLoading by mutableStateOf(false)
    private var mediaServerProgress by mutableStateOf<DesktopContentLoadProgress?>(null)
    private var mediaServerError by mutableStateOf<DesktopAppError?>(null)

    /**
     * Fixed ids for app-defined groups. A provider-supplied id equal to one of these strings would
     * be indistinguishable from it.
     */
    companion object {
        const val RECENT_CHANNELS_ID = "__belvalin_recent_channels__"
        const val FAVOURITE_CHANNELS_ID = "__belvalin_favourite_channels__"
        const val FAVOURITE_MOVIES_ID = "__belvalin_favourite_movies__"
        const val CONTINUE_WATCHING_MOVIES_ID = "__belvalin_continue_watching_movies__"
        const val FAVOURITE_SERIES_ID = "__belvalin_favourite_series__"
    }
}
