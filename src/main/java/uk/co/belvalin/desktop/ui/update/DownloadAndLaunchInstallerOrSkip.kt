package uk.co.belvalin.desktop.ui.update

import uk.co.belvalin.desktop.update.BelvaLinUpdateManager

internal suspend fun downloadAndLaunchInstallerOrSkip(
    updateManager: BelvaLinUpdateManager,
    onInstallerStarted: () -> Unit
) {
    val installerPath = updateManager.downloadUpdate()
    // A null path skips the launch, and a failed launch skips the callback.
    if (installerPath != null && updateManager.launchInstaller(installerPath)) {
        onInstallerStarted()
    }
}
