/*
 * Checks which section the app opens on. With no saved IPTV or media server session it opens
 * Accounts. With saved IPTV credentials it follows the saved startup destination and, for Live TV,
 * the saved Live TV view. Each call to startupSection builds a new BelvaLinDesktopState, so the
 * settings changed here must be saved for those new states to pick them up.
 */
package uk.co.belvalin.desktop.ui

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.core.BelvaLinSection
import uk.co.belvalin.desktop.data.iptv.BelvaLinLiveTvView
import uk.co.belvalin.desktop.data.iptv.BelvaLinStartupDestination
import uk.co.belvalin.desktop.data.iptv.FakeXtreamPanel
import uk.co.belvalin.desktop.data.iptv.WindowsSecureCredentialStore
import uk.co.belvalin.desktop.data.mediaserver.WindowsMediaServerCredentialStore

class StartupSectionTest {
    /** Starts as the app shell does, from a new state over what is saved. */
    private fun startupSection(): BelvaLinSection = runBlocking {
        // restoring starts true and must be false once restore returns. section starts at HOME, so
        // an ACCOUNTS result proves the restore changed it.
        val restoring = mutableStateOf(true)
        val section = mutableStateOf(BelvaLinSection.HOME)
        restoreAndSelectStartupSection(BelvaLinDesktopState(), restoring, mutableStateOf(false), section)
        assertFalse(restoring.value)
        section.value
    }

    @Test
    fun `the start opens Accounts without a saved session, else the startup destination that the session allows`() {
        // Both stores are cleared so neither kind of session exists for the first check.
        WindowsSecureCredentialStore.clear()
        WindowsMediaServerCredentialStore.clear()
        assertEquals(BelvaLinSection.ACCOUNTS, startupSection())

        // Separate from the states startupSection creates; its updates are expected to persist and
        // be read by them.
        val settings = BelvaLinDesktopState()
        FakeXtreamPanel().use { panel ->
            WindowsSecureCredentialStore.saveCredentials(panel.url, panel.username, panel.password)
            try {
                settings.updateStartupDestination(BelvaLinStartupDestination.HOME)
                assertEquals(BelvaLinSection.HOME, startupSection())
                // The Live TV destination combined with the TV_GUIDE view opens the TV_GUIDE
                // section instead of a Live TV one.
                settings.updateStartupDestination(BelvaLinStartupDestination.LIVE_TV)
                settings.updateLiveTvView(BelvaLinLiveTvView.TV_GUIDE)
                assertEquals(BelvaLinSection.TV_GUIDE, startupSection())
                // The Media Server destination without a server session falls back to Home.
                settings.updateStartupDestination(BelvaLinStartupDestination.MEDIA_SERVER)
                assertEquals(BelvaLinSection.HOME, startupSection())
            } finally {
                // The saved destination, view and credentials are reset even when an assertion
                // fails, so later tests start from defaults.
                settings.updateStartupDestination(BelvaLinStartupDestination.HOME)
                settings.updateLiveTvView(BelvaLinLiveTvView.DEFAULT)
                WindowsSecureCredentialStore.clear()
            }
        }
    }
}
