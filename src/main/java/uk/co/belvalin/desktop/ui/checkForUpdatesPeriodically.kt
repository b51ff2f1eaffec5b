package uk.co.belvalin.desktop.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import uk.co.belvalin.desktop.core.BelvaLinDesktopState

private suspend fun checkForUpdatesPeriodically(
  appState: BelvaLinDesktopState,
  restoringAccounts: MutableState<Boolean>,
) {
  // No update checks run while accounts are restoring.
  if (restoringAccounts.value) {
    return
  }
  // The first check waits 3.5 seconds; the loop then runs until the coroutine is cancelled.
  delay(3_500)
  while (true) {
    appState.updateManager.checkForUpdates(false)
    // Check again every six hours.
    delay(6 * 60 * 60 * 1000L)
  }
}
