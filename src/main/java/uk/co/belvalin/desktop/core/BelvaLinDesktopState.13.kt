package uk.co.belvalin.desktop.core

import uk.co.belvalin.desktop.data.iptv.LiveStreamFormat
import uk.co.belvalin.desktop.data.iptv.BelvaLinDesktopSettingsStore
import uk.co.belvalin.desktop.data.iptv.BelvaLinIptvStateStore
import uk.co.belvalin.desktop.data.iptv.BelvaLinLanguagePreference
import uk.co.belvalin.desktop.data.iptv.BelvaLinLiveTvView
import uk.co.belvalin.desktop.data.iptv.BelvaLinSubtitleBehaviour
import uk.co.belvalin.desktop.data.iptv.XtreamContentRepository

class BelvaLinDesktopState {

    suspend fun selectMovieCategory(categoryId: String) {
        val isVirtual = categoryId == "__belvalin_favourite_movies__" ||
            categoryId == "__belvalin_continue_watching_movies__"
        // Virtual categories skip this shortcut because their contents change without the id
        // changing, so reselecting one must rebuild the list; a real category that already has
        // movies is not refetched.
        if (!isVirtual && categoryId == selectedMovieCategoryId && movies.isNotEmpty()) return
        // Without a session, nothing changes, not even the selected category.
        val session = iptvSession ?: return
        // The selection is set before loading so it shows at once; a fallback below may overwrite
        // it.
        selectedMovieCategoryId = categoryId
        loadSection("Loading Movies\u2026") {
            if (categoryId == "__belvalin_favourite_movies__") {
                if (favouriteMovies.isEmpty()) {
                    // No favourites yet: fall back to the first real category.
                    val fallback = movieCategories.firstOrNull()?.id
                    // With no categories at all the selection becomes null and the list empty.
                    selectedMovieCategoryId = fallback
                    movies = fallback
                        ?.let { XtreamContentRepository.getMovies(session, it).getOrThrow() }
                        .orEmpty()
                } else {
                    movies = favouriteMovies
                }
            } else if (categoryId == "__belvalin_continue_watching_movies__") {
                // Build from locally recorded resume positions, matched against the full movie
                // catalogue and ordered most-recently-watched first.
                val progressById = BelvaLinIptvStateStore.loadAllMovieProgress(session)
                    .values.filter { it.resumable }
                    .associateBy { it.itemId }
                // Only resumable entries count, so finished movies alone still trigger the
                // fallback.
                if (progressById.isEmpty()) {
                    val fallback = movieCategories.firstOrNull()?.id
                    selectedMovieCategoryId = fallback
                    movies = fallback
                        ?.let { XtreamContentRepository.getMovies(session, it).getOrThrow() }
                        .orEmpty()
                } else {
                    // Progress entries carry only ids, so the whole catalogue is fetched to turn
                    // them into movies; ids missing from the catalogue drop out.
                    val catalogue = XtreamContentRepository.getAllMovies(session).getOrThrow()
                    movies = catalogue
                        .filter { it.id in progressById }
                        .sortedByDescending { progressById[it.id]?.updatedAtEpochSeconds ?: 0L }
                }
            } else {
                movies = XtreamContentRepository.getMovies(session, categoryId).getOrThrow()
            }
        }
    }

    suspend fun selectSeriesCategory(categoryId: String) {
        val isVirtual = categoryId == "__belvalin_favourite_series__"
        if (!isVirtual && categoryId == selectedSeriesCategoryId && series.isNotEmpty()) return
        val session = iptvSession ?: return
        selectedSeriesCategoryId = categoryId
        loadSection("Loading Series\u2026") {
            if (categoryId == "__belvalin_favourite_series__") {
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
        // Any value outside the allowed set becomes 30_000, and the corrected value is the one
        // saved, so a bad input is never persisted.
        seekIntervalMs = if (value in BelvaLinDesktopSettingsStore.validSeekIntervalsMs) value else 30_000L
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
        // Clamped to 0..3_000 ms before saving: 5_000 is stored as 3_000 and -200 as 0.
        livePreviewDelayMs = value.coerceIn(0L, 3_000L)
        BelvaLinDesktopSettingsStore.saveLivePreviewDelayMs(livePreviewDelayMs)
    }
}
