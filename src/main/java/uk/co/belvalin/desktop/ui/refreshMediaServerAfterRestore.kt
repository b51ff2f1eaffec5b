package uk.co.belvalin.desktop.ui

import androidx.compose.runtime.MutableState
import uk.co.belvalin.desktop.core.BelvaLinDesktopState

private suspend fun refreshMediaServerAfterRestore(
  appState: BelvaLinDesktopState,
  restoringAccounts: MutableState<Boolean>,
) {
  // Does nothing during restore or without a media server session.
  if (!restoringAccounts.value && appState.mediaServerSession != null) {
    appState.refreshMediaServerOverview()
  }
}
