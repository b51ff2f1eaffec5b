package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.belvalin.desktop.core.DesktopPlaybackType
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.iptv.XtreamStream
import uk.co.belvalin.desktop.player.PlayerStatus
import uk.co.belvalin.desktop.ui.components.RemoteArtwork
import uk.co.belvalin.desktop.ui.theme.BelvaLinColors
import uk.co.belvalin.desktop.ui.theme.BelvaLinThemedColor

// Live TV content panel: either a loading indicator or the selected channel preview.
@Composable
private fun LiveTvPreviewContent(state: BelvaLinDesktopState, selectedChannel: XtreamStream?) {
    // While IPTV data loads, the whole preview is replaced, even if a channel is already selected.
    if (state.iptvLoading) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(modifier = Modifier.size(28.dp), color = BelvaLinColors.brandBlue, strokeWidth = 2.dp)
            Spacer(Modifier.height(10.dp))
            // Progress text, when present, overrides the default label.
            Text(state.iptvProgress ?: "Loading Live TV…", color = BelvaLinColors.textMuted, fontSize = 11.sp)
        }
    } else {
        Box(Modifier.fillMaxSize()) {
            RemoteArtwork(
                selectedChannel?.iconUrl,
                selectedChannel?.name,
                Modifier.align(Alignment.Center).size(110.dp),
                ContentScale.Fit,
                "LIVE TV"
            )
            // Declared after the artwork so the Box draws this caption strip on top of it, pinned
            // to the bottom edge.
            Column(
                Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .background(BelvaLinThemedColor(0xA0162B3B))
                    .padding(13.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Null when nothing is selected, so this shows the empty-state title.
                Text(
                    selectedChannel?.name ?: "No channels",
                    color = BelvaLinColors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                val playbackMessage = when {
                    // A null session also falls into this branch, so player status is only read
                    // while a Live TV session exists; a session of any other type shows the click
                    // hint instead.
                    state.playbackSession?.type != DesktopPlaybackType.LIVE_TV -> {
                        if (state.livePreviewEnabled) "Click a channel to preview • click the active channel again to open the player"
                        else "Live preview is off • click a channel to open the player"
                    }
                    state.playerEngine.state.status == PlayerStatus.LOADING -> "Starting preview…"
                    state.playerEngine.state.status == PlayerStatus.PAUSED -> "Preview paused"
                    // A null error message falls back to generic text.
                    state.playerEngine.state.status == PlayerStatus.ERROR -> state.playerEngine.state.error ?: "Playback error"
                    else -> "Live preview playing"
                }
                // The error tint checks only player status, not session type, so it can appear
                // over the click hint.
                Text(
                    text = playbackMessage,
                    color = if (state.playerEngine.state.status == PlayerStatus.ERROR) BelvaLinThemedColor(0xFFE4B6BB) else BelvaLinColors.textMuted,
                    fontSize = 10.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
