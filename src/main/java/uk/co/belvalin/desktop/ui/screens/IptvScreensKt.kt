package uk.co.belvalin.desktop.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.iptv.XtreamCategory

private fun formatCount(value: Int?): String = when {
  value == null -> "—"
  // Millions collapse to one decimal, e.g. 1,540,000 gives "1.5M"; thousands keep every digit with
  // grouping, e.g. 12345 gives "12,345".
  value >= 1_000_000 -> "%.1fM".format(value / 1_000_000.0)
  value >= 1_000 -> "%,d".format(value)
  else -> value.toString()
}

/**
 * Uses the system default zone, so one epoch second can show different 24-hour times on different
 * machines.
 */
private fun formatEpgTime(epochSeconds: Long): String =
  DateTimeFormatter.ofPattern("HH:mm")
    .withZone(ZoneId.systemDefault())
    .format(Instant.ofEpochSecond(epochSeconds))

// Clears the live preview area once the Live TV screen leaves composition.
private fun DisposableEffectScope.disposeLivePreview(state: BelvaLinDesktopState): DisposableEffectResult =
  onDispose { state.updateLivePreviewBounds(null) }

/**
 * Returns before the selection finishes.
 */
private fun selectLiveCategory(scope: CoroutineScope, state: BelvaLinDesktopState, category: XtreamCategory) {
  scope.launch { state.selectIptvLiveCategory(category) }
}

// Reports where the live preview sits in the window so the player can be placed over it.
private fun onLivePreviewPositioned(state: BelvaLinDesktopState, coordinates: LayoutCoordinates) {
  state.updateLivePreviewBounds(coordinates.boundsInRoot())
}
