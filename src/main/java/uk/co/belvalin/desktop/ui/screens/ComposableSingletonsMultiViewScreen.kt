package uk.co.belvalin.desktop.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object `ComposableSingletons$MultiViewScreenKt` {
  /**
   * Captures nothing, so this single instance can be reused on every call.
   */
  internal val `lambda$1033408495`: @Composable () -> Unit = { Text("Search channels…", fontSize = 10.sp) }
}
