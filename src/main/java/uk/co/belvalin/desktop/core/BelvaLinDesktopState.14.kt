package uk.co.belvalin.desktop.core

import uk.co.belvalin.desktop.data.iptv.BelvaLinDesktopSettingsStore
import uk.co.belvalin.desktop.data.iptv.BelvaLinDisplayDensityPreference
import uk.co.belvalin.desktop.data.iptv.BelvaLinHomeDestination
import uk.co.belvalin.desktop.data.iptv.BelvaLinHomeShortcut
import uk.co.belvalin.desktop.data.iptv.BelvaLinHomeShortcutGroup
import uk.co.belvalin.desktop.data.iptv.BelvaLinHomeSource
import uk.co.belvalin.desktop.data.iptv.BelvaLinIptvCategoryPreferences
import uk.co.belvalin.desktop.data.iptv.BelvaLinIptvCategorySection
import uk.co.belvalin.desktop.data.iptv.BelvaLinIptvCategoryStore
import uk.co.belvalin.desktop.data.iptv.BelvaLinStartupDestination
import uk.co.belvalin.desktop.data.iptv.BelvaLinThemePreference
import uk.co.belvalin.desktop.data.iptv.XtreamCategory

// This file is an excerpt of BelvaLinDesktopState. It holds the code that updates
// the user's remembered, startup, theme and density choices, and that works out
// which home destinations, shortcuts and IPTV categories are shown and in what order.
// Members used here but declared elsewhere in the class:
//   val iptvSession: XtreamSession?
//   var categoryPreferencesRevision: Int
//   var rememberLastChannel: Boolean
//   var restoreLastChannel: Boolean
//   var startupDestination: BelvaLinStartupDestination
//   var lastUsedDestination: BelvaLinStartupDestination
//   var themePreference: BelvaLinThemePreference
//   var displayDensity: BelvaLinDisplayDensityPreference
//   var enabledHomeDestinations: Set<BelvaLinHomeDestination>
//   var homeDestinationOrder: List<BelvaLinHomeDestination>
//   var enabledHomeShortcuts: Set<BelvaLinHomeShortcut>
//   var homeShortcutOrder: List<BelvaLinHomeShortcut>
//   val allLiveCategories: List<XtreamCategory>
//   val allMovieCategories: List<XtreamCategory>
//   val allSeriesCategories: List<XtreamCategory>
//   val mediaServerSession: MediaServerSession?
//   suspend fun applyCategoryPreferencesAndReload(session: XtreamSession, section: BelvaLinIptvCategorySection)
class BelvaLinDesktopState {
    fun updateRememberLastChannel(enabled: Boolean) {
        rememberLastChannel = enabled
        BelvaLinDesktopSettingsStore.saveRememberLastChannel(enabled)
        // Keeps the rule that restoring requires remembering. Turning remembering off also clears
        // and stores the restore flag.
        if (!enabled) {
            restoreLastChannel = false
            BelvaLinDesktopSettingsStore.saveRestoreLastChannel(false)
        }
    }

    fun updateRestoreLastChannel(enabled: Boolean) {
        // A request to restore while remembering is off is stored as false.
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
        // TV_GUIDE counts as LIVE_TV, and the three media server sections share one destination.
        // Any other section leaves the last used destination unchanged.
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
     * LAST_USED is never returned. It resolves to whatever rememberLastUsedSection last stored.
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
        // Hiding is refused only when it would leave no available destination visible. Enabling,
        // or hiding one that is not currently visible, always goes through. For example, if only
        // LIVE_TV is visible, disabling LIVE_TV returns without saving.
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
        // Drops repeated entries and then appends every destination missing from the given order,
        // in declaration order. For example, [MOVIES, LIVE_TV, MOVIES] becomes [MOVIES, LIVE_TV,
        // ...the rest]. The stored order always lists each destination exactly once.
        homeDestinationOrder = (order.distinct() + BelvaLinHomeDestination.entries.filterNot(order::contains))
        BelvaLinDesktopSettingsStore.saveHomeDestinationOrder(homeDestinationOrder)
    }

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

    /**
     * Follows the user's order and keeps only destinations from this source that are enabled and
     * backed by a current session.
     */
    fun visibleHomeDestinations(source: BelvaLinHomeSource): List<BelvaLinHomeDestination> {
        val available = availableHomeDestinations()
        return homeDestinationOrder
            .filter { it.source == source && it in enabledHomeDestinations && it in available }
    }

    fun updateHomeShortcutEnabled(
        shortcut: BelvaLinHomeShortcut,
        enabled: Boolean,
    ) {
        // Unlike destinations, there is no guard against disabling the last shortcut.
        enabledHomeShortcuts = if (enabled) {
            enabledHomeShortcuts + shortcut
        } else {
            enabledHomeShortcuts - shortcut
        }
        BelvaLinDesktopSettingsStore.saveHomeShortcutEnabled(shortcut, enabled)
    }

    fun updateHomeShortcutOrder(order: List<BelvaLinHomeShortcut>) {
        // Normalised the same way as the destination order, so each shortcut appears exactly once.
        homeShortcutOrder = (order.distinct() + BelvaLinHomeShortcut.entries.filterNot(order::contains))
        BelvaLinDesktopSettingsStore.saveHomeShortcutOrder(homeShortcutOrder)
    }

    fun availableHomeShortcuts(): Set<BelvaLinHomeShortcut> = setOf(
        BelvaLinHomeShortcut.FAVOURITES,
        BelvaLinHomeShortcut.SEARCH,
        BelvaLinHomeShortcut.ACCOUNTS,
        BelvaLinHomeShortcut.MULTIVIEW,
        BelvaLinHomeShortcut.SPORTS,
    )

    fun visibleHomeShortcuts(group: BelvaLinHomeShortcutGroup): List<BelvaLinHomeShortcut> {
        val available = availableHomeShortcuts()
        // Being enabled is not enough. Each shortcut also needs a session it depends on, and
        // ACCOUNTS needs none.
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

    fun categorySource(section: BelvaLinIptvCategorySection): List<XtreamCategory> =
        when (section) {
            BelvaLinIptvCategorySection.LIVE_TV -> allLiveCategories
            BelvaLinIptvCategorySection.MOVIES -> allMovieCategories
            BelvaLinIptvCategorySection.SERIES -> allSeriesCategories
        }

    fun categoryPreferences(section: BelvaLinIptvCategorySection): BelvaLinIptvCategoryPreferences {
        // Read so callers are recomposed when the stored preferences change.
        categoryPreferencesRevision
        // Without an IPTV session, default preferences are returned and nothing is loaded.
        return iptvSession
            ?.let { session -> BelvaLinIptvCategoryStore.load(session, section) }
            ?: BelvaLinIptvCategoryPreferences()
    }

    suspend fun setCategoryHidden(
        section: BelvaLinIptvCategorySection,
        categoryId: String,
        hidden: Boolean,
    ) {
        // Does nothing without an IPTV session, as do the other category updates below.
        val session = iptvSession ?: return
        val current = BelvaLinIptvCategoryStore.load(session, section)
        BelvaLinIptvCategoryStore.save(
            session = session,
            section = section,
            preferences = current.copy(
                hiddenIds = if (hidden) current.hiddenIds + categoryId else current.hiddenIds - categoryId,
            ),
        )
        // Bumped after saving so readers of categoryPreferences load the new values before the
        // reload runs.
        categoryPreferencesRevision++
        applyCategoryPreferencesAndReload(session, section)
    }

    suspend fun setAllCategoriesHidden(
        section: BelvaLinIptvCategorySection,
        hidden: Boolean,
    ) {
        val session = iptvSession ?: return
        val current = BelvaLinIptvCategoryStore.load(session, section)
        // Blank ids are skipped. Hiding covers only the provider's current categories, while
        // unhiding clears every hidden id, including ones the provider no longer lists.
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
        val providerCategories = categorySource(section)
        val current = BelvaLinIptvCategoryStore.load(session, section)
        // Saved order first (only ids the provider still has), then any new provider ids, without duplicates.
        val known = buildList {
            current.orderedIds
                .filter { id -> providerCategories.any { it.id == id } }
                .forEach { if (it !in this) add(it) }
            providerCategories.forEach { if (it.id !in this) add(it.id) }
        }.toMutableList()
        // An id that is not in the merged list is ignored.
        val from = known.indexOf(categoryId)
        if (from < 0) return
        // Clamped to the list bounds. For example, with [a, b, c], moving c by -5 lands at index 0
        // and gives [c, a, b].
        val to = (from + direction).coerceIn(0, known.lastIndex)
        // Moving the first item up or the last item down changes nothing and saves nothing.
        if (to == from) return
        val item = known.removeAt(from)
        known.add(to, item)
        // The whole merged list is saved, so provider ids seen for the first time become part of
        // the stored order.
        BelvaLinIptvCategoryStore.save(
            session = session,
            section = section,
            preferences = current.copy(orderedIds = known),
        )
        categoryPreferencesRevision++
        applyCategoryPreferencesAndReload(session, section)
    }

}
