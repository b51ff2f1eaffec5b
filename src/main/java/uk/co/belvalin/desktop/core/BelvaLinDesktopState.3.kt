package uk.co.belvalin.desktop.core

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import uk.co.belvalin.desktop.data.iptv.BelvaLinDesktopSettingsStore
import uk.co.belvalin.desktop.data.iptv.XtreamCategory
import uk.co.belvalin.desktop.data.iptv.XtreamMovie
import uk.co.belvalin.desktop.data.iptv.XtreamSeries
import uk.co.belvalin.desktop.player.MediaPlayerEngine
import uk.co.belvalin.desktop.player.WindowsMpvPlayerEngine

// Shared UI state of the app: the stored settings, the IPTV catalogue lists,
// the current request and loading status, and the player engine.
class BelvaLinDesktopState {
    /**
     * Each stored setting is read once, when this state is created. The private setters mean
     * changes can only come from inside this class.
     */
    var startupDestination by mutableStateOf(BelvaLinDesktopSettingsStore.loadStartupDestination())
        private set

    var lastUsedDestination by mutableStateOf(BelvaLinDesktopSettingsStore.loadLastUsedDestination())
        private set

    var themePreference by mutableStateOf(BelvaLinDesktopSettingsStore.loadThemePreference())
        private set

    var displayDensity by mutableStateOf(BelvaLinDesktopSettingsStore.loadDisplayDensity())
        private set

    var enabledHomeDestinations by mutableStateOf(BelvaLinDesktopSettingsStore.loadEnabledHomeDestinations())
        private set

    var homeDestinationOrder by mutableStateOf(BelvaLinDesktopSettingsStore.loadHomeDestinationOrder())
        private set

    var enabledHomeShortcuts by mutableStateOf(BelvaLinDesktopSettingsStore.loadEnabledHomeShortcuts())
        private set

    var homeShortcutOrder by mutableStateOf(BelvaLinDesktopSettingsStore.loadHomeShortcutOrder())
        private set

    var allLiveCategories by mutableStateOf<List<XtreamCategory>>(emptyList())
        private set

    var allMovieCategories by mutableStateOf<List<XtreamCategory>>(emptyList())
        private set

    var allSeriesCategories by mutableStateOf<List<XtreamCategory>>(emptyList())
        private set

    /**
     * Null means nothing is requested.
     */
    var requestedMovie by mutableStateOf<XtreamMovie?>(null)
        private set

    var requestedSeries by mutableStateOf<XtreamSeries?>(null)
        private set

    var requestedLiveChannelId by mutableStateOf<String?>(null)
        private set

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
                // This id is made here rather than fetched, so it only matches fetched categories
                // if the server uses the same string.
                add(XtreamCategory("__belvalin_favourite_movies__", "Favourite Movies"))
            }
            if (movieInProgressIds().isNotEmpty()) {
                add(XtreamCategory("__belvalin_continue_watching_movies__", "Continue Watching"))
            }
            addAll(movieCategories)
        }

    /**
     * Series get a favourites entry but no Continue Watching entry.
     */
    val seriesCategoriesForDisplay
        get() = buildList {
            if (favouriteSeries.isNotEmpty()) {
                add(XtreamCategory("__belvalin_favourite_series__", "Favourite Series"))
            }
            addAll(seriesCategories)
        }

    var iptvLoading by mutableStateOf(false)
        private set

    /**
     * Null means there is no progress text to show.
     */
    var iptvProgress by mutableStateOf<String?>(null)
        private set

    var iptvError by mutableStateOf<String?>(null)
        private set

    /**
     * The engine is created eagerly with the state. It is always the Windows mpv implementation,
     * whatever the host OS.
     */
    val playerEngine: MediaPlayerEngine = WindowsMpvPlayerEngine()

}
