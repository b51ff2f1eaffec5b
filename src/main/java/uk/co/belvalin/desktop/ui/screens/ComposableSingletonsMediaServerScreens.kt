package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.belvalin.desktop.ui.theme.BelvaLinColors

internal object `ComposableSingletons$MediaServerScreensKt` {
  /**
   * Takes a ColumnScope receiver but draws a full-size Box, so the message centres within whatever
   * space the caller gives it.
   */
  internal val `lambda$-1598342867`: @Composable ColumnScope.() -> Unit = {
      Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
          Column(horizontalAlignment = Alignment.CenterHorizontally) {
              // The heading is 18sp; the muted 11sp hint below sits 6dp lower.
              Text("Media Server is not connected", color = BelvaLinColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
              Spacer(Modifier.height(6.dp))
              Text("Connect Jellyfin from Accounts.", color = BelvaLinColors.textMuted, fontSize = 11.sp)
          }
      }
  }
}
