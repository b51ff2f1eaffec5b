package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.belvalin.desktop.ui.theme.BelvaLinColors
import uk.co.belvalin.desktop.update.BelvaLinBuildInfo

internal object `ComposableSingletons$SettingsScreensKt` {
  /**
   * Only the first line changes, because it reads BelvaLinBuildInfo.version at each composition.
   * Spacers of 8dp, then 6dp, shrink as the text steps down from 13sp to 11sp to 10sp.
   */
  internal val `lambda$-1065536899`: @Composable ColumnScope.() -> Unit = {
      Text(text = "Desktop ${BelvaLinBuildInfo.version}", color = BelvaLinColors.brandBlue, fontSize = 13.sp, fontWeight = FontWeight.Bold)
      Spacer(Modifier.height(8.dp))
      Text(text = "IPTV • Jellyfin • Emby • Plex", color = BelvaLinColors.textSecondary, fontSize = 11.sp)
      Spacer(Modifier.height(6.dp))
      Text(text = "Windows Desktop • Kotlin + Compose Multiplatform • mpv playback", color = BelvaLinColors.textMuted, fontSize = 10.sp)
  }
}
