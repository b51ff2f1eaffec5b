package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.core.BelvaLinSection
import uk.co.belvalin.desktop.data.iptv.BelvaLinHomeDestination
import uk.co.belvalin.desktop.data.iptv.BelvaLinHomeShortcut
import uk.co.belvalin.desktop.data.iptv.BelvaLinHomeShortcutGroup
import uk.co.belvalin.desktop.data.iptv.BelvaLinHomeSource
import uk.co.belvalin.desktop.ui.theme.BelvaLinColors
import uk.co.belvalin.desktop.ui.theme.BelvaLinThemedColor

/**
 * DateTimeFormatter is immutable, so one shared instance serves every recomposition.
 */
private val HOME_UPDATE_TIME_FORMATTER: DateTimeFormatter =
    DateTimeFormatter.ofPattern("HH:mm")

@Composable
fun HomeScreen(state: BelvaLinDesktopState, onNavigate: (BelvaLinSection) -> Unit) {
    val iptvConnected = state.iptvSession != null
    val mediaServerConnected = state.mediaServerSession != null
    val coroutineScope = rememberCoroutineScope()

    // With nothing picked for either source, fall back to a default destination for the connected source.
    val requestedIptvDestinations = state.visibleHomeDestinations(BelvaLinHomeSource.IPTV)
    val requestedMediaServerDestinations = state.visibleHomeDestinations(BelvaLinHomeSource.MEDIA_SERVER)
    val iptvDestinations = if (
        requestedIptvDestinations.isEmpty() &&
        requestedMediaServerDestinations.isEmpty() &&
        iptvConnected
    ) listOf(BelvaLinHomeDestination.LIVE_TV) else requestedIptvDestinations
    // This tests iptvDestinations after its fallback, so if both sources are connected and nothing
    // is picked, only IPTV gets LIVE_TV and the media server section stays hidden.
    val mediaServerDestinations = if (
        iptvDestinations.isEmpty() &&
        requestedMediaServerDestinations.isEmpty() &&
        mediaServerConnected
    ) listOf(BelvaLinHomeDestination.MEDIA_SERVER_LIBRARIES) else requestedMediaServerDestinations
    val visibleSources = listOf(
        iptvDestinations.isNotEmpty(),
        mediaServerDestinations.isNotEmpty(),
    ).count { it }
    // Zero counts as single too. When nothing is connected, the empty-state branch is shown
    // instead, so the layout never uses the zero case.
    val singleSource = visibleSources <= 1

    Box(modifier = Modifier.fillMaxSize()) {
        HomeBrand(Modifier.align(Alignment.TopCenter).padding(top = 8.dp))

        if (iptvConnected) {
            Row(
                modifier = Modifier.align(Alignment.TopStart).padding(start = 12.dp, top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val updated = state.iptvContentStatus?.let { formatHomeUpdatedTime(it.loadedAtMillis) }
                // Loading is checked first, so a stale "Updated" time is never shown during a
                // refresh. A null content status falls through to "Connected".
                Text(when {
                    state.iptvLoading -> "IPTV • Updating…"
                    updated != null -> "IPTV • Updated $updated"
                    else -> "IPTV • Connected"
                }, color = if (state.iptvLoading) BelvaLinColors.brandBlue else BelvaLinColors.textDim, fontSize = 7.sp, fontWeight = FontWeight.Normal)
                HomeUtilityButton(if (state.iptvLoading) "Updating…" else "Update") {
                    // The button stays clickable while loading, but this guard stops a second
                    // refresh from starting. The launched work belongs to rememberCoroutineScope,
                    // so it is cancelled when HomeScreen leaves composition.
                    if (!state.iptvLoading) coroutineScope.launch { state.refreshIptvLibrary() }
                }
            }
        }

        Row(
            modifier = Modifier.align(Alignment.TopEnd).padding(top = 8.dp, end = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // ACCOUNTS draws nothing in this group; it is only rendered in the bottom-right row.
            state.visibleHomeShortcuts(BelvaLinHomeShortcutGroup.TOP_RIGHT).forEach { shortcut ->
            when (shortcut) {
                BelvaLinHomeShortcut.FAVOURITES -> HomeUtilityButton(shortcut.displayName) { onNavigate(BelvaLinSection.FAVOURITES) }
                BelvaLinHomeShortcut.SEARCH -> HomeUtilityButton(shortcut.displayName) { onNavigate(BelvaLinSection.SEARCH) }
                BelvaLinHomeShortcut.MULTIVIEW -> HomeUtilityButton(shortcut.displayName) { onNavigate(BelvaLinSection.MULTIVIEW) }
                BelvaLinHomeShortcut.SPORTS -> HomeUtilityButton(shortcut.displayName) { onNavigate(BelvaLinSection.FOOTBALL) }
                BelvaLinHomeShortcut.ACCOUNTS -> Unit
            }
        }
        }

        Row(
            modifier = Modifier.align(Alignment.BottomEnd).padding(end = 12.dp, bottom = 9.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only ACCOUNTS is drawn here, and any other shortcut in this group is ignored.
            state.visibleHomeShortcuts(BelvaLinHomeShortcutGroup.BOTTOM_RIGHT).forEach { shortcut ->
                if (shortcut == BelvaLinHomeShortcut.ACCOUNTS) HomeUtilityButton(shortcut.displayName) { onNavigate(BelvaLinSection.ACCOUNTS) }
            }
            // Settings is outside the shortcut list, so it shows in every state.
            HomeUtilityButton("Settings") { onNavigate(BelvaLinSection.SETTINGS) }
        }

        if (!iptvConnected && !mediaServerConnected) {
            // These top and bottom paddings match the content column, so the message centres in
            // the same band that lies between the top and bottom button rows.
            Box(modifier = Modifier.fillMaxSize().padding(top = 48.dp, bottom = 38.dp), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("NO MEDIA SOURCES CONNECTED", color = BelvaLinThemedColor(0xFFD9E5EE), fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp)
                    Spacer(Modifier.height(8.dp))
                    Text("Connect IPTV or Media Server from Accounts", color = BelvaLinThemedColor(0xFF8DA3B5), fontSize = 8.sp)
                }
            }
        } else {
            Column(
                modifier = Modifier.fillMaxSize().padding(start = 18.dp, top = 48.dp, end = 18.dp, bottom = 38.dp),
                verticalArrangement = Arrangement.spacedBy(if (singleSource) 0.dp else 7.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                if (iptvDestinations.isNotEmpty()) {
                    // Both sections take weight 1f, so with two sources each gets half the height.
                    HomeDestinationSection(
                        title = "IPTV",
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        singleSource = singleSource,
                    ) { iptvDestinations.forEachIndexed { index, destination -> HomeCard(destination, state, onNavigate, Modifier.fillMaxWidth().weight(1f)); if (index < iptvDestinations.lastIndex) Spacer(Modifier.width(8.dp)) } }
                }
                // The divider is drawn only when both sections are shown.
                if (iptvDestinations.isNotEmpty() && mediaServerDestinations.isNotEmpty()) Box(Modifier.fillMaxWidth().height(1.dp).background(Brush.horizontalGradient(listOf(Color.Transparent, BelvaLinThemedColor(0x3E7798B0L), BelvaLinThemedColor(0x557FACC9L), BelvaLinThemedColor(0x3E7798B0L), Color.Transparent))))
                if (mediaServerDestinations.isNotEmpty()) {
                    HomeDestinationSection(
                        title = "MEDIA SERVER",
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        singleSource = singleSource,
                    ) { mediaServerDestinations.forEachIndexed { index, destination -> HomeCard(destination, state, onNavigate, Modifier.fillMaxWidth().weight(1f)); if (index < mediaServerDestinations.lastIndex) Spacer(Modifier.width(8.dp)) } }
                }
            }
        }
    }
}

/**
 * This uses the system zone at call time in 24-hour form. For example, epoch millis 0 in a UTC
 * zone gives "00:00".
 */
private fun formatHomeUpdatedTime(epochMillis: Long): String =
    java.time.Instant.ofEpochMilli(epochMillis).atZone(java.time.ZoneId.systemDefault()).format(HOME_UPDATE_TIME_FORMATTER)

@Composable
private fun HomeBrand(modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BelvaLinLogo(size = 18.dp)
        Spacer(Modifier.width(5.dp))
        BasicText(buildAnnotatedString {
            pushStyle(SpanStyle(color = BelvaLinColors.textPrimary, fontSize = 11.sp, fontWeight = FontWeight.Bold))
            append("BelvaLin")
            pop()
            // This span is never popped. Because it is the last one, the open style runs to the
            // end of the text, and the shift raises " DESKTOP" above the baseline of "BelvaLin".
            pushStyle(SpanStyle(color = BelvaLinColors.brandBlueBright, fontSize = 5.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp, baselineShift = BaselineShift(0.42f)))
            append(" DESKTOP")
        })
    }
}

@Composable
private fun HomeUtilityButton(title: String, onClick: () -> Unit) {
    Box(modifier = Modifier.height(18.dp).clip(RoundedCornerShape(5.dp)).background(BelvaLinColors.panelButton).clickable(onClick = onClick).padding(horizontal = 5.dp), contentAlignment = Alignment.Center) {
        Text(title, color = BelvaLinColors.textDim, fontSize = 6.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun HomeDestinationSection(title: String, modifier: Modifier = Modifier, singleSource: Boolean, content: @Composable RowScope.() -> Unit) {
    // Extra top padding is added only when two sections stack.
    Row(modifier = modifier.padding(top = if (singleSource) 0.dp else 6.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
        // The fixed title width keeps the vertical rule in the same place in both sections
        // whatever the title length.
        Text(title, color = BelvaLinColors.subsectionTitle, fontSize = 6.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.8.sp, modifier = Modifier.width(24.dp).fillMaxHeight(), maxLines = 1)
        Box(Modifier.width(1.dp).fillMaxHeight().background(Brush.verticalGradient(listOf(BelvaLinColors.brandBlue.copy(alpha = 0.05f), BelvaLinColors.brandBlue.copy(alpha = 0.38f), BelvaLinColors.brandBlue.copy(alpha = 0.05f)))))
        Row(modifier = Modifier.weight(1f).fillMaxHeight(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) { content() }
    }
}
