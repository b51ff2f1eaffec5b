package uk.co.belvalin.desktop.ui.screens

import uk.co.belvalin.desktop.update.BelvaLinUpdateManager

/**
 * Suspends until checkForUpdates returns, so callers must run it inside a coroutine.
 */
internal suspend fun settingsAboutCheckUpdates(updater: BelvaLinUpdateManager) {
    updater.checkForUpdates(true)
}
