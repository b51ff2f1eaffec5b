package uk.co.belvalin.desktop.core

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import uk.co.belvalin.desktop.data.iptv.BelvaLinDesktopSettingsStore
import uk.co.belvalin.desktop.data.iptv.XtreamCategory
import uk.co.belvalin.desktop.data.iptv.XtreamMovie
import uk.co.belvalin.desktop.data.iptv.XtreamSeries
import uk.co.belvalin.desktop.data.iptv.XtreamStream

// Observable state for live streams, favourites, recent channels and playback/settings values.
class BelvaLinDesktopState {

    /**
     * These ids tag the virtual categories built in liveCategoriesForDisplay.
     */
    private companion object {
        const val FavouriteChannelsCategoryId = "__belvalin_favourite_channels__"
        const val RecentChannelsCategoryId = "__belvalin_recent_channels__"
    }

    private var selectedIptvCategoryId by mutableStateOf<String?>(null)
    /**
     * Unlike the other lists, callers may replace this one directly.
     */
    var liveStreams by mutableStateOf<List<XtreamStream>>(emptyList())
    var recentChannels by mutableStateOf<List<XtreamStream>>(emptyList())
        private set
    var favouriteChannelIds by mutableStateOf<Set<String>>(emptySet())
        private set
    var favouriteMovieIds by mutableStateOf<Set<String>>(emptySet())
        private set
    var favouriteSeriesIds by mutableStateOf<Set<String>>(emptySet())
        private set
    /**
     * Whether this list is empty decides if the favourite category is shown, so it must stay in
     * step with favouriteChannelIds.
     */
    var favouriteChannels by mutableStateOf<List<XtreamStream>>(emptyList())
        private set
    var favouriteMovies by mutableStateOf<List<XtreamMovie>>(emptyList())
        private set
    var favouriteSeries by mutableStateOf<List<XtreamSeries>>(emptyList())
        private set
    private var categoryPreferencesRevision by mutableStateOf(0)
    var activeLiveStream by mutableStateOf<XtreamStream?>(null)
        private set
    var previousLiveStream by mutableStateOf<XtreamStream?>(null)
        private set
    /**
     * The value carries no meaning beyond changing; observers read it to refresh progress views.
     */
    var playbackProgressRevision by mutableStateOf(0)
        private set

    // Virtual "recent" and "favourite" categories come first, only when they have channels.
    val liveCategoriesForDisplay: List<XtreamCategory>
        get() = buildList {
            // Recomputed on every read, so a composable reading this recomposes when
            // recentChannels or favouriteChannels change.
            if (recentChannels.isNotEmpty()) add(XtreamCategory(RecentChannelsCategoryId, "Recent Channels"))
            if (favouriteChannels.isNotEmpty()) add(XtreamCategory(FavouriteChannelsCategoryId, "Favourite Channels"))
            addAll(iptvCategories)
        }
    /**
     * Settings are loaded from the store once, when this state is created; private setters keep
     * writes inside this class.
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
    var seekIntervalMs by mutableStateOf(BelvaLinDesktopSettingsStore.loadSeekIntervalMs())
        private set
    var liveStreamFormat by mutableStateOf(BelvaLinDesktopSettingsStore.loadLiveStreamFormat())
        private set
    var livePreviewEnabled by mutableStateOf(BelvaLinDesktopSettingsStore.loadLivePreviewEnabled())
        private set
    var livePreviewDelayMs by mutableStateOf(BelvaLinDesktopSettingsStore.loadLivePreviewDelayMs())
        private set
    var rememberLastChannel by mutableStateOf(BelvaLinDesktopSettingsStore.loadRememberLastChannel())
        private set
    var restoreLastChannel by mutableStateOf(BelvaLinDesktopSettingsStore.loadRestoreLastChannel())
        private set
}
