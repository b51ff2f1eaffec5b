/*
 * Round-trips BelvaLinDesktopSettingsStore through its JSON file in the real user home, and checks
 * that a file which cannot be parsed reads back as defaults. The file is deleted before each test,
 * so every test starts from defaults. The store is used as a singleton, so each save goes to the
 * file and each load reads from it.
 */
package uk.co.belvalin.desktop.data.iptv

import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class BelvaLinDesktopSettingsStoreTest {
    /**
     * The tests write this file in the real home directory of whoever runs them.
     */
    private val file = Path.of(System.getProperty("user.home"), ".belvalin-desktop", "settings.json")

    @BeforeEach
    fun clean() {
        Files.deleteIfExists(file)
    }

    @Test
    fun `settings written are read back from the file`() {
        with(BelvaLinDesktopSettingsStore) {
            saveLiveTvView(BelvaLinLiveTvView.TV_GUIDE)
            saveLiveStreamFormat(LiveStreamFormat.HLS)
            saveSeekIntervalMs(15_000L)
            saveStartupDestination(BelvaLinStartupDestination.LAST_USED)
            saveLastUsedDestination(BelvaLinStartupDestination.SERIES)
            // LAST_USED cannot be stored as the last-used destination, so SERIES stays in place,
            // as checked below.
            saveLastUsedDestination(BelvaLinStartupDestination.LAST_USED)
            saveRememberLastChannel(true)
            saveLastChannel("101", "1")
            // A partial order is filled out with the remaining shortcuts, as the check on the full
            // size shows.
            saveHomeShortcutOrder(listOf(BelvaLinHomeShortcut.SEARCH, BelvaLinHomeShortcut.FAVOURITES))
            saveHomeDestinationEnabled(BelvaLinHomeDestination.MOVIES, enabled = false)
        }
        // Checks the JSON written to disk, key and spacing included, not only the value read back
        // through the store.
        assertEquals(true, Files.readString(file).contains("\"liveTvView\": \"TV_GUIDE\""))
        with(BelvaLinDesktopSettingsStore) {
            assertEquals(BelvaLinLiveTvView.TV_GUIDE, loadLiveTvView())
            assertEquals(LiveStreamFormat.HLS, loadLiveStreamFormat())
            assertEquals(15_000L, loadSeekIntervalMs())
            assertEquals(BelvaLinStartupDestination.LAST_USED, loadStartupDestination())
            assertEquals(BelvaLinStartupDestination.SERIES, loadLastUsedDestination())
            assertEquals("101" to "1", loadLastChannelStreamId() to loadLastChannelCategoryId())
            assertEquals(BelvaLinHomeShortcut.entries.size, loadHomeShortcutOrder().size)
            assertEquals(listOf(BelvaLinHomeShortcut.SEARCH, BelvaLinHomeShortcut.FAVOURITES), loadHomeShortcutOrder().take(2))
            assertEquals(BelvaLinHomeDestination.entries.toSet() - BelvaLinHomeDestination.MOVIES, loadEnabledHomeDestinations())
            // Turning off the last-channel setting makes the saved channel read as null.
            saveRememberLastChannel(false)
            assertEquals(null, loadLastChannelStreamId())
        }
    }

    @Test
    fun `a damaged settings file gives the defaults`() {
        Files.createDirectories(file.parent)
        // The object is never closed, so the file fails to parse as a whole, even though the first
        // field alone would be valid.
        Files.writeString(file, "{\"liveTvView\": \"TV_GUIDE\", \"seekIntervalMs\": 15")
        with(BelvaLinDesktopSettingsStore) {
            assertEquals(BelvaLinLiveTvView.DEFAULT, loadLiveTvView())
            assertEquals(BelvaLinDesktopSettingsStore.DEFAULT_SEEK_INTERVAL_MS, loadSeekIntervalMs())
            assertEquals(BelvaLinThemePreference.STEEL_BLUE, loadThemePreference())
            assertEquals(BelvaLinStartupDestination.HOME, loadStartupDestination())
            assertEquals(BelvaLinHomeShortcut.entries.toList(), loadHomeShortcutOrder())
            saveSubtitleBehaviour(BelvaLinSubtitleBehaviour.AUTO)
            assertEquals(BelvaLinSubtitleBehaviour.AUTO, loadSubtitleBehaviour())
            assertEquals(BelvaLinLiveTvView.DEFAULT, loadLiveTvView())
        }
    }
}
