/*
 * Renders a desktop card that shows the state of a pending update held by the update manager and
 * lets the user dismiss it or start installing. The main composable reads notificationVisible,
 * availableUpdate, status, lastMessage and downloadProgress from the manager on each composition,
 * and status decides the headline, the body and the buttons. The primary buttons launch a
 * coroutine that calls downloadAndLaunchInstallerOrSkip, which downloads, starts the installer and
 * calls the exit callback only when both steps succeed. A private button composable supplies the
 * primary and secondary styles.
 */
package uk.co.belvalin.desktop.ui.update

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import uk.co.belvalin.desktop.ui.theme.BelvaLinColors
import uk.co.belvalin.desktop.ui.theme.BelvaLinThemedColor
import uk.co.belvalin.desktop.update.BelvaLinUpdateManager
import uk.co.belvalin.desktop.update.BelvaLinUpdateStatus

@Composable
fun BelvaLinUpdateNotification(updateManager: BelvaLinUpdateManager, onExitForUpdate: () -> Unit) {
    // A hidden card emits nothing, and because this return comes first it also creates no
    // coroutine scope.
    if (!updateManager.notificationVisible) return
    // This scope belongs to the card's composition, so Compose cancels coroutines started from its
    // buttons when the card leaves composition.
    val scope = rememberCoroutineScope()
    // The update info may be null, and every use below falls back to generic text. For example,
    // DOWNLOADING with null info shows "Downloading update…".
    val info = updateManager.availableUpdate
    Box(
        Modifier.width(390.dp).clip(RoundedCornerShape(7.dp)).background(Brush.linearGradient(listOf(BelvaLinThemedColor(0xF52B4D66), BelvaLinThemedColor(0xF5224056), BelvaLinThemedColor(0xF51A3348)))).border(1.dp, BelvaLinThemedColor(0xA06FA6C8), RoundedCornerShape(7.dp)).padding(16.dp)
    ) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.width(34.dp).height(34.dp).clip(RoundedCornerShape(5.dp))
                        .background(BelvaLinThemedColor(0x504C89B2))
                        .border(1.dp, BelvaLinThemedColor(0x705F9FC7), RoundedCornerShape(5.dp)), contentAlignment = Alignment.Center
                ) {
                    Text("↑", color = BelvaLinThemedColor(0xFFD9F0FF), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.width(11.dp))
                Column(Modifier.weight(1f)) {
                    Text("BELVALIN UPDATE", color = BelvaLinColors.brandBlue, fontSize = 8.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.1.sp)
                    Spacer(Modifier.height(3.dp))
                    Text(
                        when (updateManager.status) {
                            BelvaLinUpdateStatus.DOWNLOADING -> "Downloading ${info?.version ?: "update"}…"
                            BelvaLinUpdateStatus.READY -> "${info?.version ?: "Update"} is ready to install"
                            BelvaLinUpdateStatus.ERROR -> "Update couldn't be completed"
                            else -> "BelvaLin ${info?.version ?: "update"} is available"
                        }, color = BelvaLinColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            when (updateManager.status) {
                BelvaLinUpdateStatus.DOWNLOADING -> {
                    // A message from the manager takes precedence over the default progress
                    // wording.
                    Text(updateManager.lastMessage ?: "Downloading update…", color = BelvaLinColors.textSecondary, fontSize = 9.5.sp)
                    Spacer(Modifier.height(8.dp))
                    Box(Modifier.fillMaxWidth().height(5.dp).clip(RoundedCornerShape(4.dp)).background(BelvaLinThemedColor(0x50344E62))) {
                        // Progress is clamped before it sizes the fill, so 1.2 fills the whole
                        // track and -0.1 leaves it empty.
                        Box(Modifier.fillMaxWidth(updateManager.downloadProgress.coerceIn(0f, 1f)).height(5.dp).clip(RoundedCornerShape(4.dp)).background(BelvaLinThemedColor(0xFF85C9F4)))
                    }
                    Spacer(Modifier.height(5.dp))
                    // toInt truncates, so 0.456 shows "45%". Exactly 0 shows "Preparing download…"
                    // instead of "0%".
                    Text(
                        if (updateManager.downloadProgress > 0f) "${(updateManager.downloadProgress * 100).toInt()}%" else "Preparing download…",
                        color = BelvaLinColors.textMuted, fontSize = 8.5.sp
                    )
                }
                // Long failure messages are cut to three lines with an ellipsis so the fixed-width
                // card keeps its shape.
                BelvaLinUpdateStatus.ERROR -> Text(
                    updateManager.lastMessage ?: "BelvaLin couldn't download the update. You can try again.", color = BelvaLinThemedColor(0xFFE5BCC2),
                    fontSize = 9.5.sp, overflow = TextOverflow.Ellipsis, maxLines = 3
                )
                else -> {
                    // At most two release notes are shown, each cut to one line below. A null info
                    // or null notes list falls through to the generic sentence.
                    val notes = (info?.releaseNotes ?: emptyList()).take(2)
                    // With no info, the channel text falls back to "beta".
                    if (notes.isEmpty()) Text("A newer ${info?.channel ?: "beta"} build is ready. BelvaLin will download and verify the normal Windows installer before upgrading.", color = BelvaLinColors.textSecondary, fontSize = 9.5.sp)
                    else notes.forEach { note ->
                        Text("• $note", color = BelvaLinColors.textSecondary, fontSize = 9.5.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                        Spacer(Modifier.height(2.dp))
                    }
                }
            }
            Spacer(Modifier.height(13.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                // "Later" is hidden while downloading and when the update is mandatory. Because
                // the test is `!= true`, a null info or a null mandatory value still shows
                // "Later".
                if (updateManager.status != BelvaLinUpdateStatus.DOWNLOADING && info?.mandatory != true) {
                    // "Later" only calls dismissNotification and never starts a download.
                    UpdateNotificationButton("Later", false) { updateManager.dismissNotification() }
                    Spacer(Modifier.width(8.dp))
                }
                // Only READY shows Install update. Every other non-downloading status, ERROR
                // included, shows Update or Try again. All three download (a READY update is
                // already verified on disk) and launch the installer.
                when (updateManager.status) {
                    BelvaLinUpdateStatus.DOWNLOADING -> Text("You can keep using BelvaLin while this downloads.", color = BelvaLinColors.textMuted, fontSize = 8.5.sp)
                    BelvaLinUpdateStatus.READY -> UpdateNotificationButton("Install update", true) { scope.launch { downloadAndLaunchInstallerOrSkip(updateManager, onExitForUpdate) } }
                    else -> UpdateNotificationButton(if (updateManager.status == BelvaLinUpdateStatus.ERROR) "Try again" else "Update", true) { scope.launch { downloadAndLaunchInstallerOrSkip(updateManager, onExitForUpdate) } }
                }
            }
        }
    }
}

@Composable
private fun UpdateNotificationButton(text: String, primary: Boolean, onClick: () -> Unit) {
    // A primary button gets the brighter fill and border with white text, and a secondary one gets
    // muted colours. clickable comes before padding, so the padded area also takes clicks.
    Box(
        Modifier.clip(RoundedCornerShape(4.dp)).background(if (primary) BelvaLinThemedColor(0xFF4E82A8) else BelvaLinThemedColor(0x383B5B70))
            .border(1.dp, if (primary) BelvaLinThemedColor(0xFF89C9EF) else BelvaLinThemedColor(0x605F7F94), RoundedCornerShape(4.dp))
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 7.dp), contentAlignment = Alignment.Center
    ) { Text(text, color = if (primary) Color.White else BelvaLinColors.textSecondary, fontSize = 9.5.sp, fontWeight = FontWeight.SemiBold) }
}

/**
 * Suspends while the manager downloads, then starts the installer. The callback runs only after a
 * successful launch, so a failed download or launch leaves the app running. The card passes its
 * onExitForUpdate here.
 */
internal suspend fun downloadAndLaunchInstallerOrSkip(
    updateManager: BelvaLinUpdateManager,
    onInstallerStarted: () -> Unit
) {
    val installerPath = updateManager.downloadUpdate()
    // Short-circuit evaluation means launchInstaller runs only when a path came back.
    if (installerPath != null && updateManager.launchInstaller(installerPath)) {
        onInstallerStarted()
    }
}
