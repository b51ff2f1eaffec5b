package uk.co.belvalin.desktop.ui

import androidx.compose.runtime.MutableState
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.core.BelvaLinSection
import uk.co.belvalin.desktop.data.iptv.BelvaLinLiveTvView
import uk.co.belvalin.desktop.data.iptv.BelvaLinStartupDestination

private suspend fun restoreAndSelectStartupSection(
  appState: BelvaLinDesktopState,
  restoringAccounts: MutableState<Boolean>,
  suppressNextLastUsedRecord: MutableState<Boolean>,
  selectedSection: MutableState<BelvaLinSection>,
) {
  // Other steps check this flag and skip their work until restore finishes; the finally block
  // clears it even if a restore call throws.
  restoringAccounts.value = true
  try {
    appState.restoreIptvSession()
    appState.restoreMediaServerSession()
    // Set before the section changes, so the startup choice is not recorded as the last-used
    // section.
    suppressNextLastUsedRecord.value = true
    selectedSection.value = when {
      // With no session restored, the user is sent to accounts.
      appState.iptvSession == null && appState.mediaServerSession == null -> BelvaLinSection.ACCOUNTS
      else -> when (appState.resolvedStartupDestination()) {
        BelvaLinStartupDestination.HOME, BelvaLinStartupDestination.LAST_USED -> BelvaLinSection.HOME
        // A destination whose session is missing falls back to HOME.
        BelvaLinStartupDestination.LIVE_TV -> when {
          appState.iptvSession == null -> BelvaLinSection.HOME
          appState.liveTvView == BelvaLinLiveTvView.TV_GUIDE -> BelvaLinSection.TV_GUIDE
          else -> BelvaLinSection.LIVE_TV
        }
        BelvaLinStartupDestination.MOVIES -> if (appState.iptvSession == null) BelvaLinSection.HOME else BelvaLinSection.MOVIES
        BelvaLinStartupDestination.SERIES -> if (appState.iptvSession == null) BelvaLinSection.HOME else BelvaLinSection.SERIES
        BelvaLinStartupDestination.MEDIA_SERVER -> if (appState.mediaServerSession == null) BelvaLinSection.HOME else BelvaLinSection.MEDIA_SERVERS
      }
    }
  } finally {
    restoringAccounts.value = false
  }
}
