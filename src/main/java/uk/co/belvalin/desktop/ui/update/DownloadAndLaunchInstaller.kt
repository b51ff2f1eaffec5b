/*
 * Downloads the update, then calls onInstallerStarted only if a path came back and the installer
 * launched.
 */
package uk.co.belvalin.desktop.ui.update

import uk.co.belvalin.desktop.update.BelvaLinUpdateManager

internal suspend fun BelvaLinUpdateManager.downloadAndLaunchInstaller(
    onInstallerStarted: () -> Unit
) {
    val installerPath = downloadUpdate()
    if (installerPath != null && launchInstaller(installerPath)) {
        onInstallerStarted()
    }
}
