package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudDownload
import androidx.compose.material.icons.rounded.CloudUpload
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.Locale
import uk.co.belvalin.desktop.data.sports.SportsChannelResolver
import uk.co.belvalin.desktop.data.xtream.XtreamStream

// --- Resolution content ---

@Composable
private fun ResolutionContent(
    resolution: SportsChannelResolver.Resolution,
    scanLoading: Boolean,
    rescanWarning: String?,
    onRescan: () -> Unit,
    onPlay: (XtreamStream) -> Unit
) {
    // While scanning, the spinner replaces everything, including the warning and the RESCAN
    // button, so a rescan cannot be started again mid-scan.
    if (scanLoading) {
        FootballScanning()
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("WATCH LIVE", style = MaterialTheme.typography.labelSmall,
            color = BelvaLinTheme.Colors.BrandAccent, fontWeight = FontWeight.Bold)

        if (rescanWarning != null) {
            Text(rescanWarning,
                style = MaterialTheme.typography.labelMedium,
                color = BelvaLinTheme.Colors.TextTertiary)
        }
        // RESCAN stays visible when there are no matches, so the user can retry from the empty
        // state.
        FootballAction("RESCAN", onClick = onRescan)

        if (resolution.matches.isEmpty()) {
            Text("No matching channels found in your source.",
                style = MaterialTheme.typography.labelMedium,
                color = BelvaLinTheme.Colors.TextTertiary)
        } else {
            // The key lambda requires stream ids to be unique within matches, because a LazyColumn
            // throws when two items share a key.
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Rows are keyed by stream id so focus survives list updates
                items(resolution.matches, key = { it.stream.id }) { match ->
                    MatchedChannelRow(match, onPlay)
                }
            }
        }
    }
}

@Composable
fun MatchedChannelRow(match: SportsChannelResolver.ChannelMatch, onPlay: (XtreamStream) -> Unit) {
    val stream = match.stream
    var focused by remember { mutableStateOf(false) }
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .background(
                if (focused) BelvaLinTheme.Colors.CardHoverBackground
                else BelvaLinTheme.Colors.SurfaceElevated
            )
            .border(1.dp,
                if (focused) BelvaLinTheme.Colors.FocusRing else BelvaLinTheme.Colors.BorderSubtle,
                RoundedCornerShape(6.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable { onPlay(stream) }
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Blank icon strings are passed as null, so blank and missing icons reach ChannelLogo
        // alike.
        ChannelLogo(
            url = stream.streamIcon?.takeIf { it.isNotBlank() },
            name = stream.name,
            width = 32.dp, height = 18.dp
        )
        // The weighted column takes the remaining width, which keeps the play icon at the right
        // edge and lets long names ellipsize.
        Column(Modifier.weight(1f)) {
            Text(stream.name, style = BelvaLinTheme.Type.RowTitle,
                color = BelvaLinTheme.Colors.TextPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("via your M3U source — playable if you're entitled",
                style = MaterialTheme.typography.labelSmall,
                color = BelvaLinTheme.Colors.TextMuted)
        }
        Icon(Icons.Rounded.PlayArrow, contentDescription = "Play",
            tint = BelvaLinTheme.Colors.BrandAccent, modifier = Modifier.size(18.dp))
    }
}

// --- Action button ---

@Composable
private fun FootballAction(
    label: String,
    selected: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // onFocusChanged sits before clickable so it observes the focus target that clickable adds.
    // The padding comes after, which keeps the padded area inside the click target.
    var focused by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(7.dp))
            .background(
                if (focused) BelvaLinTheme.Colors.CardHoverBackground
                else BelvaLinTheme.Colors.SurfaceElevated
            )
            .border(
                if (focused) 2.dp else 1.dp,
                when {
                    // Focus takes precedence over selection, so a focused selected button shows
                    // the focus ring, not the accent border.
                    focused -> BelvaLinTheme.Colors.FocusRing
                    selected -> BelvaLinTheme.Colors.BrandAccent
                    else -> BelvaLinTheme.Colors.BorderSubtle
                },
                RoundedCornerShape(7.dp)
            )
            .onFocusChanged { focused = it.isFocused }
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The icon is picked by matching the exact label text, so renaming a label silently drops
        // its icon. Any other label, such as "RESCAN", falls back to Refresh.
        val icon = when (label) {
            "SYNC FIXTURES" -> Icons.Rounded.Refresh
            "BACKUP FIXTURES" -> Icons.Rounded.CloudUpload
            "RESTORE FIXTURES" -> Icons.Rounded.CloudDownload
            else -> Icons.Rounded.Refresh
        }
        Icon(icon, contentDescription = null, tint = BelvaLinTheme.Colors.TextPrimary, modifier = Modifier.size(14.dp))
        Text(label, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold,
            color = BelvaLinTheme.Colors.TextPrimary)
    }
}

// --- Helpers ---

private fun teamInitials(name: String?): String {
    // A null or blank name yields "?" rather than an empty string. Otherwise the result is the
    // first letter of every space-separated word, with no cap on length: "manchester  united fc"
    // gives "MUF". The double space leaves an empty piece, which the blank filter drops.
    // Uppercasing uses the fixed UK locale so the result does not depend on the machine's default
    // locale.
    if (name.isNullOrBlank()) return "?"
    return name.trim()
        .split(" ")
        .filter { it.isNotBlank() }
        .joinToString("") { it.take(1).uppercase(Locale.UK) }
}
