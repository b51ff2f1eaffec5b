/*
 * Stores the desktop app's preferences as one JSON object in a settings.json file, with a typed
 * load and save method for each preference. Every load reads and parses the whole file. Every save
 * reads the object, changes one key or a few, and writes the whole object back through a temporary
 * file. Loads fall back to defaults when the file is missing or unreadable, or when a stored value
 * is unknown or out of range, and several saves normalise their input the same way. The order of
 * home destinations and shortcuts is stored apart from the list of hidden names.
 */
package uk.co.belvalin.desktop.data.iptv

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import org.json.JSONArray
import org.json.JSONObject

object BelvaLinDesktopSettingsStore {
    private const val KEY_LIVE_TV_VIEW = "liveTvView"
    private const val KEY_AUTOPLAY_NEXT_EPISODE = "autoplayNextEpisode"
    private const val KEY_PREFERRED_AUDIO_LANGUAGE = "preferredAudioLanguage"
    private const val KEY_PREFERRED_SUBTITLE_LANGUAGE = "preferredSubtitleLanguage"
    private const val KEY_SUBTITLE_BEHAVIOUR = "subtitleBehaviour"
    private const val KEY_SEEK_INTERVAL_MS = "seekIntervalMs"
    private const val KEY_LIVE_STREAM_FORMAT = "liveStreamFormat"
    private const val KEY_LIVE_PREVIEW_ENABLED = "livePreviewEnabled"
    private const val KEY_LIVE_PREVIEW_DELAY_MS = "livePreviewDelayMs"
    private const val KEY_REMEMBER_LAST_CHANNEL = "rememberLastChannel"
    private const val KEY_RESTORE_LAST_CHANNEL = "restoreLastChannel"
    private const val KEY_LAST_CHANNEL_STREAM_ID = "lastChannelStreamId"
    private const val KEY_LAST_CHANNEL_CATEGORY_ID = "lastChannelCategoryId"
    private const val KEY_STARTUP_DESTINATION = "startupDestination"
    private const val KEY_LAST_USED_DESTINATION = "lastUsedDestination"
    private const val KEY_THEME = "themePreference"
    private const val KEY_DISPLAY_DENSITY = "displayDensity"
    private const val KEY_HOME_DESTINATION_ORDER = "homeDestinationOrder"
    private const val KEY_HIDDEN_HOME_DESTINATIONS = "hiddenHomeDestinations"
    private const val KEY_HOME_SHORTCUT_ORDER = "homeShortcutOrder"
    private const val KEY_HIDDEN_HOME_SHORTCUTS = "hiddenHomeShortcuts"
    const val DEFAULT_SEEK_INTERVAL_MS = 30_000L

    /**
     * Both the seek-interval load and save accept only these values and replace any other value
     * with DEFAULT_SEEK_INTERVAL_MS.
     */
    val validSeekIntervalsMs = listOf(10_000L, 15_000L, 30_000L, 60_000L)

    @Synchronized
    fun loadLiveTvView(): BelvaLinLiveTvView = loadEnum(KEY_LIVE_TV_VIEW, BelvaLinLiveTvView.DEFAULT)

    @Synchronized
    fun saveLiveTvView(value: BelvaLinLiveTvView) = saveEnum(KEY_LIVE_TV_VIEW, value)

    @Synchronized
    fun loadAutoplayNextEpisode(): Boolean = read().optBoolean(KEY_AUTOPLAY_NEXT_EPISODE, true)

    @Synchronized
    fun saveAutoplayNextEpisode(value: Boolean) = saveBoolean(KEY_AUTOPLAY_NEXT_EPISODE, value)

    @Synchronized
    fun loadPreferredAudioLanguage(): BelvaLinLanguagePreference =
        loadEnum(KEY_PREFERRED_AUDIO_LANGUAGE, BelvaLinLanguagePreference.AUTO)

    @Synchronized
    fun savePreferredAudioLanguage(value: BelvaLinLanguagePreference) =
        saveEnum(KEY_PREFERRED_AUDIO_LANGUAGE, value)

    @Synchronized
    fun loadPreferredSubtitleLanguage(): BelvaLinLanguagePreference =
        loadEnum(KEY_PREFERRED_SUBTITLE_LANGUAGE, BelvaLinLanguagePreference.AUTO)

    @Synchronized
    fun savePreferredSubtitleLanguage(value: BelvaLinLanguagePreference) =
        saveEnum(KEY_PREFERRED_SUBTITLE_LANGUAGE, value)

    @Synchronized
    fun loadSubtitleBehaviour(): BelvaLinSubtitleBehaviour =
        loadEnum(KEY_SUBTITLE_BEHAVIOUR, BelvaLinSubtitleBehaviour.AUTO)

    @Synchronized
    fun saveSubtitleBehaviour(value: BelvaLinSubtitleBehaviour) = saveEnum(KEY_SUBTITLE_BEHAVIOUR, value)

    @Synchronized
    fun loadSeekIntervalMs(): Long {
        // optLong returns the default when the key is absent. A stored 20000 is not in the list,
        // so the following line returns 30000.
        val saved = read().optLong(KEY_SEEK_INTERVAL_MS, DEFAULT_SEEK_INTERVAL_MS)
        return saved.takeIf { it in validSeekIntervalsMs } ?: DEFAULT_SEEK_INTERVAL_MS
    }

    @Synchronized
    fun saveSeekIntervalMs(value: Long) =
        saveLong(KEY_SEEK_INTERVAL_MS, value.takeIf { it in validSeekIntervalsMs } ?: DEFAULT_SEEK_INTERVAL_MS)

    @Synchronized
    fun loadLiveStreamFormat(): LiveStreamFormat =
        loadEnum(KEY_LIVE_STREAM_FORMAT, LiveStreamFormat.MPEG_TS)

    @Synchronized
    fun saveLiveStreamFormat(value: LiveStreamFormat) =
        saveEnum(KEY_LIVE_STREAM_FORMAT, value)

    @Synchronized
    fun loadLivePreviewEnabled(): Boolean =
        read().optBoolean(KEY_LIVE_PREVIEW_ENABLED, true)

    @Synchronized
    fun saveLivePreviewEnabled(value: Boolean) =
        saveBoolean(KEY_LIVE_PREVIEW_ENABLED, value)

    /**
     * The preview delay is clamped to 0..3000 ms on both load and save, so a stored 5000 reads as
     * 3000 and -1 reads as 0.
     */
    @Synchronized
    fun loadLivePreviewDelayMs(): Long =
        read().optLong(KEY_LIVE_PREVIEW_DELAY_MS, 0L).coerceIn(0L, 3_000L)

    @Synchronized
    fun saveLivePreviewDelayMs(value: Long) =
        saveLong(KEY_LIVE_PREVIEW_DELAY_MS, value.coerceIn(0L, 3_000L))

    // Last-channel
    @Synchronized
    fun loadRememberLastChannel(): Boolean =
        read().optBoolean(KEY_REMEMBER_LAST_CHANNEL, false)

    @Synchronized
    fun saveRememberLastChannel(value: Boolean) {
        saveBoolean(KEY_REMEMBER_LAST_CHANNEL, value)
        // Turning remembering off also erases any stored stream and category ids, so a later
        // restore finds nothing.
        if (!value) clearLastChannel()
    }

    @Synchronized
    fun loadRestoreLastChannel(): Boolean =
        read().optBoolean(KEY_RESTORE_LAST_CHANNEL, false)

    @Synchronized
    fun saveRestoreLastChannel(value: Boolean) =
        saveBoolean(KEY_RESTORE_LAST_CHANNEL, value)

    @Synchronized
    fun saveLastChannel(streamId: String, categoryId: String?) {
        // A blank stream id is ignored and leaves any previously stored channel in place.
        if (streamId.isBlank()) return
        val json = read()
        json.put(KEY_LAST_CHANNEL_STREAM_ID, streamId)
        // The category key is removed rather than left stale, so a new stream is never paired with
        // the previous stream's category.
        if (categoryId.isNullOrBlank()) json.remove(KEY_LAST_CHANNEL_CATEGORY_ID)
        else json.put(KEY_LAST_CHANNEL_CATEGORY_ID, categoryId)
        write(json)
    }

    /**
     * optString yields an empty string for a missing key, and takeIf turns blank values into null.
     */
    @Synchronized fun loadLastChannelStreamId(): String? =
        read().optString(KEY_LAST_CHANNEL_STREAM_ID).takeIf { it.isNotBlank() }

    @Synchronized fun loadLastChannelCategoryId(): String? =
        read().optString(KEY_LAST_CHANNEL_CATEGORY_ID).takeIf { it.isNotBlank() }

    @Synchronized
    fun clearLastChannel() {
        val json = read()
        json.remove(KEY_LAST_CHANNEL_STREAM_ID)
        json.remove(KEY_LAST_CHANNEL_CATEGORY_ID)
        write(json)
    }

    // Startup destination
    @Synchronized
    fun loadStartupDestination(): BelvaLinStartupDestination =
        loadEnum(KEY_STARTUP_DESTINATION, BelvaLinStartupDestination.HOME)

    @Synchronized
    fun saveStartupDestination(value: BelvaLinStartupDestination) =
        saveEnum(KEY_STARTUP_DESTINATION, value)

    @Synchronized
    fun loadLastUsedDestination(): BelvaLinStartupDestination {
        // The default is HOME, and a stored LAST_USED is also mapped to HOME, so callers never get
        // LAST_USED back from this method.
        val saved = loadEnum(KEY_LAST_USED_DESTINATION, BelvaLinStartupDestination.HOME)
        // A stored LAST_USED falls back to HOME.
        return if (saved == BelvaLinStartupDestination.LAST_USED) BelvaLinStartupDestination.HOME else saved
    }

    @Synchronized
    fun saveLastUsedDestination(value: BelvaLinStartupDestination) {
        // LAST_USED is skipped here, which keeps the stored value a concrete destination.
        if (value == BelvaLinStartupDestination.LAST_USED) return // don't store LAST_USED as last used
        saveEnum(KEY_LAST_USED_DESTINATION, value)
    }

    @Synchronized
    fun loadThemePreference(): BelvaLinThemePreference =
        loadEnum(KEY_THEME, BelvaLinThemePreference.STEEL_BLUE)

    @Synchronized
    fun saveThemePreference(value: BelvaLinThemePreference) = saveEnum(KEY_THEME, value)

    @Synchronized
    fun loadDisplayDensity(): BelvaLinDisplayDensityPreference =
        loadEnum(KEY_DISPLAY_DENSITY, BelvaLinDisplayDensityPreference.STANDARD)

    @Synchronized
    fun saveDisplayDensity(value: BelvaLinDisplayDensityPreference) =
        saveEnum(KEY_DISPLAY_DENSITY, value)

    // Home destination order
    @Synchronized
    fun loadHomeDestinationOrder(): List<BelvaLinHomeDestination> {
        val json = read()
        val saved = json.optJSONArray(KEY_HOME_DESTINATION_ORDER)
        // Names that match no enum entry are dropped, and repeated names are kept only once, at
        // their first position.
        val parsed = buildList {
            if (saved != null) for (i in 0 until saved.length()) {
                val name = saved.optString(i)
                BelvaLinHomeDestination.entries.firstOrNull { it.name == name }
                    ?.let { if (it !in this) add(it) }
            }
        }
        // Entries missing from the saved order are appended in declaration order. If the enum is
        // [A, B, C] and the saved array is ["C", "X", "C"], parsed is [C] and the result is [C, A,
        // B]. With nothing saved, the result is the plain declaration order.
        return parsed + BelvaLinHomeDestination.entries.filterNot { it in parsed }
    }

    @Synchronized
    fun saveHomeDestinationOrder(value: List<BelvaLinHomeDestination>) {
        // Duplicates are removed and omitted entries are appended, so the stored array always
        // lists each destination exactly once.
        val safe = value.distinct() + BelvaLinHomeDestination.entries.filterNot { it in value }
        val json = read()
        json.put(KEY_HOME_DESTINATION_ORDER, JSONArray().apply { safe.forEach { put(it.name) } })
        write(json)
    }

    @Synchronized
    fun loadEnabledHomeDestinations(): Set<BelvaLinHomeDestination> {
        val json = read()
        // Hidden names are stored rather than enabled ones, so any entry missing from the file
        // counts as enabled. Unknown names in the array have no effect.
        val hiddenArray = json.optJSONArray(KEY_HIDDEN_HOME_DESTINATIONS)
        val hidden = mutableSetOf<String>()
        if (hiddenArray != null) for (i in 0 until hiddenArray.length()) {
            hidden.add(hiddenArray.optString(i))
        }
        return BelvaLinHomeDestination.entries.filterNot { it.name in hidden }.toSet()
    }

    @Synchronized
    fun saveHomeDestinationEnabled(destination: BelvaLinHomeDestination, enabled: Boolean) {
        // The hidden list is rebuilt from the complete enabled set, which drops any unknown names
        // that were in the old array.
        val current = loadEnabledHomeDestinations().toMutableSet()
        if (enabled) current.add(destination) else current.remove(destination)
        val hidden = BelvaLinHomeDestination.entries.filterNot { it in current }
        val json = read()
        json.put(KEY_HIDDEN_HOME_DESTINATIONS, JSONArray().apply { hidden.forEach { put(it.name) } })
        write(json)
    }

    // Home shortcut order
    @Synchronized
    fun loadHomeShortcutOrder(): List<BelvaLinHomeShortcut> {
        val saved = read().optJSONArray(KEY_HOME_SHORTCUT_ORDER)
        val parsed = buildList {
            if (saved != null) for (i in 0 until saved.length()) {
                val name = saved.optString(i)
                BelvaLinHomeShortcut.entries.firstOrNull { it.name == name }
                    ?.let { if (it !in this) add(it) }
            }
        }.toMutableList()
        // An absent, empty, or wholly unrecognised saved order returns the declaration order
        // unchanged.
        if (parsed.isEmpty()) return BelvaLinHomeShortcut.entries.toList()
        // A saved order without SPORTS gets it right after MULTIVIEW, or at the end.
        val withSports = if (BelvaLinHomeShortcut.SPORTS in parsed) {
            parsed
        } else {
            // For example, a saved order [MULTIVIEW, X] with SPORTS missing becomes [MULTIVIEW,
            // SPORTS, X]. Without MULTIVIEW, SPORTS goes last among the parsed entries.
            val multiviewIndex = parsed.indexOf(BelvaLinHomeShortcut.MULTIVIEW)
            if (multiviewIndex >= 0) {
                parsed.apply { add(multiviewIndex + 1, BelvaLinHomeShortcut.SPORTS) }
            } else {
                parsed.apply { add(BelvaLinHomeShortcut.SPORTS) }
            }
        }
        // The remaining entries are appended in declaration order after the parsed ones and
        // SPORTS.
        return withSports + BelvaLinHomeShortcut.entries.filterNot { it in withSports }
    }

    @Synchronized
    fun saveHomeShortcutOrder(value: List<BelvaLinHomeShortcut>) {
        // The saved array is normalised the same way as the destination order: unique entries,
        // with omitted ones appended.
        val safe = value.distinct() + BelvaLinHomeShortcut.entries.filterNot { it in value }
        val json = read()
        json.put(KEY_HOME_SHORTCUT_ORDER, JSONArray().apply { safe.forEach { put(it.name) } })
        write(json)
    }

    @Synchronized
    fun loadEnabledHomeShortcuts(): Set<BelvaLinHomeShortcut> {
        val hiddenArray = read().optJSONArray(KEY_HIDDEN_HOME_SHORTCUTS)
        val hidden = mutableSetOf<String>()
        if (hiddenArray != null) for (i in 0 until hiddenArray.length()) {
            hidden.add(hiddenArray.optString(i))
        }
        return BelvaLinHomeShortcut.entries.filterNot { it.name in hidden }.toSet()
    }

    @Synchronized
    fun saveHomeShortcutEnabled(shortcut: BelvaLinHomeShortcut, enabled: Boolean) {
        // The hidden list is rebuilt from the full enabled set after toggling this single
        // shortcut.
        val current = loadEnabledHomeShortcuts().toMutableSet()
        if (enabled) current.add(shortcut) else current.remove(shortcut)
        val hidden = BelvaLinHomeShortcut.entries.filterNot { it in current }
        val json = read()
        json.put(
            KEY_HIDDEN_HOME_SHORTCUTS,
            JSONArray().apply { hidden.forEach { put(it.name) } },
        )
        write(json)
    }

    // Helpers
    private inline fun <reified T : Enum<T>> loadEnum(key: String, fallback: T): T {
        // A missing key reads as the fallback's name. A name that no longer matches any constant
        // also yields the fallback instead of throwing.
        val saved = read().optString(key, fallback.name)
        return enumValues<T>().firstOrNull { it.name == saved } ?: fallback
    }

    private fun saveEnum(key: String, value: Enum<*>) {
        val json = read()
        json.put(key, value.name)
        write(json)
    }

    private fun saveBoolean(key: String, value: Boolean) {
        val json = read()
        json.put(key, value)
        write(json)
    }

    private fun saveLong(key: String, value: Long) {
        val json = read()
        json.put(key, value)
        write(json)
    }

    /**
     * A missing file and any read or parse failure both yield an empty object, so every loader
     * then returns its default.
     */
    private fun read(): JSONObject = runCatching {
        val file = settingsFile()
        if (!Files.isRegularFile(file)) JSONObject()
        else JSONObject(Files.readString(file, StandardCharsets.UTF_8))
    }.getOrElse { JSONObject() }

    /**
     * The JSON is first written, indented by 2, to a sibling .tmp file and then moved over the
     * real file. If the atomic move throws, a plain replacing move is tried. The outer runCatching
     * captures any remaining exception, so callers never see write failures.
     */
    private fun write(root: JSONObject) = runCatching {
        val file = settingsFile()
        Files.createDirectories(file.parent)
        // For settings.json the temporary file is settings.json.tmp in the same directory, which
        // keeps the move within one directory.
        val temporary = file.resolveSibling("${file.fileName}.tmp")
        Files.writeString(temporary, root.toString(2), StandardCharsets.UTF_8)
        runCatching {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }.getOrElse { Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING) }
    }

    private fun settingsFile(): Path {
        // A non-blank APPDATA variable selects APPDATA/BelvaLin/Desktop/settings.json. Otherwise
        // the file is .belvalin-desktop/settings.json under user.home.
        val appData = System.getenv("APPDATA")?.takeIf { it.isNotBlank() }
        return if (appData != null) Paths.get(appData, "BelvaLin", "Desktop", "settings.json")
        else Paths.get(System.getProperty("user.home"), ".belvalin-desktop", "settings.json")
    }
}
