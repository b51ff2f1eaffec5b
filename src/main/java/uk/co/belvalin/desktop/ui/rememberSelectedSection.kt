package uk.co.belvalin.desktop.ui

import androidx.compose.runtime.MutableState
import uk.co.belvalin.desktop.core.DesktopPlaybackType
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.core.BelvaLinSection

private suspend fun rememberSelectedSection(
  appState: BelvaLinDesktopState,
  restoringAccounts: MutableState<Boolean>,
  suppressNextLastUsedRecord: MutableState<Boolean>,
  selectedSection: MutableState<BelvaLinSection>,
) {
  if (restoringAccounts.value) {
    return
  }
  // Skips exactly one record and clears the flag, so later changes are remembered.
  if (suppressNextLastUsedRecord.value) {
    suppressNextLastUsedRecord.value = false
    return
  }
  appState.rememberLastUsedSection(selectedSection.value)
  // Leaving the live TV, guide and football sections stops live TV playback; other playback types
  // keep running.
  if (
    selectedSection.value != BelvaLinSection.LIVE_TV &&
    selectedSection.value != BelvaLinSection.TV_GUIDE &&
    selectedSection.value != BelvaLinSection.FOOTBALL &&
    appState.playbackSession?.type == DesktopPlaybackType.LIVE_TV
  ) {
    appState.stopPlayback()
  }
}
