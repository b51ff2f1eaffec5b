package uk.co.belvalin.desktop.ui

import androidx.compose.runtime.MutableState
import uk.co.belvalin.desktop.core.BelvaLinDesktopState

private suspend fun refreshIptvAfterRestore(
  appState: BelvaLinDesktopState,
  restoringAccounts: MutableState<Boolean>,
) {
  // Does nothing during restore or without an IPTV session.
  if (!restoringAccounts.value && appState.iptvSession != null) {
    appState.refreshIptvIfNeededAfterRestore()
  }
}
