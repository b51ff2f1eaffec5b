package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.core.BelvaLinSection
import uk.co.belvalin.desktop.data.iptv.BelvaLinHomeDestination
import uk.co.belvalin.desktop.data.iptv.BelvaLinLiveTvView
import uk.co.belvalin.desktop.ui.theme.BelvaLinThemedColor

private val HOME_UPDATE_TIME_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

@Composable
private fun RowScope.HomeDestinationActions(
    destinations: List<BelvaLinHomeDestination>,
    state: BelvaLinDesktopState,
    large: Boolean,
    onNavigate: (BelvaLinSection) -> Unit
) {
    // Dividers go only between actions; an empty list draws nothing.
    destinations.forEachIndexed { index, destination ->
        if (index > 0) HomeCanvasDivider()
        val title = if (destination == BelvaLinHomeDestination.MEDIA_SERVER_HUB) {
            // Falls back to "Media Server" when there is no session or no provider.
            state.mediaServerSession?.provider?.displayName ?: "Media Server"
        } else {
            destination.displayName
        }
        // The click lambda is remembered and rebuilt only when onNavigate, destination or state
        // changes, so the liveTvView it reads comes from the current state.
        HomeCanvasAction(
            title = title,
            graphic = when (destination) {
                // This when is an expression, so a new destination will not compile until it gets
                // a graphic here and a section below.
                BelvaLinHomeDestination.MEDIA_SERVER_HUB -> HomeGraphic.SERVER
                BelvaLinHomeDestination.LIVE_TV -> HomeGraphic.LIVE_TV
                BelvaLinHomeDestination.MOVIES -> HomeGraphic.MOVIES
                BelvaLinHomeDestination.SERIES -> HomeGraphic.SERIES
                BelvaLinHomeDestination.MEDIA_SERVER_LIBRARIES -> HomeGraphic.LIBRARIES
                BelvaLinHomeDestination.MEDIA_SERVER_COLLECTIONS -> HomeGraphic.COLLECTIONS
            },
            modifier = Modifier.weight(1f).fillMaxHeight(),
            large = large,
            onClick = remember(onNavigate, destination, state) {
                {
                    onNavigate(
                        when (destination) {
                            BelvaLinHomeDestination.MEDIA_SERVER_HUB -> BelvaLinSection.MEDIA_SERVERS
                            // LIVE_TV goes to the guide section when the saved live TV view is
                            // TV_GUIDE, and to the channel list otherwise; the check runs at click
                            // time.
                            BelvaLinHomeDestination.LIVE_TV -> if (state.liveTvView == BelvaLinLiveTvView.TV_GUIDE) BelvaLinSection.TV_GUIDE else BelvaLinSection.LIVE_TV
                            BelvaLinHomeDestination.MOVIES -> BelvaLinSection.MOVIES
                            BelvaLinHomeDestination.SERIES -> BelvaLinSection.SERIES
                            BelvaLinHomeDestination.MEDIA_SERVER_LIBRARIES -> BelvaLinSection.LIBRARIES
                            BelvaLinHomeDestination.MEDIA_SERVER_COLLECTIONS -> BelvaLinSection.COLLECTIONS
                        }
                    )
                }
            }
        )
    }
}

/**
 * Uses the system default zone, so epoch 0 shows "00:00" under UTC and "01:00" under UTC+1.
 */
private fun formatHomeUpdatedTime(epochMillis: Long): String =
    Instant.ofEpochMilli(epochMillis)
        .atZone(ZoneId.systemDefault())
        .format(HOME_UPDATE_TIME_FORMATTER)

@Composable
private fun HomeBrand(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.height(30.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "BELVALIN",
            color = BelvaLinThemedColor(0xFFF4F8FB),
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 2.1.sp
        )
    }
}
