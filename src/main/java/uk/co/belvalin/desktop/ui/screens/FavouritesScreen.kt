/*
 * Shows the IPTV account's favourite channels, movies and series under three tabs, reading the
 * favourite lists straight from the desktop state. Without an IPTV session it shows the connect
 * prompt instead. Channel rows get play and unfavourite actions that are built and remembered per
 * row, while movie and series rows record the choice in state and then navigate to the matching
 * section.
 */
package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.core.BelvaLinSection
import uk.co.belvalin.desktop.data.iptv.XtreamStream
import uk.co.belvalin.desktop.ui.components.BelvaLinContentStateKind
import uk.co.belvalin.desktop.ui.components.BelvaLinContentStateMessage
import uk.co.belvalin.desktop.ui.components.RemoteArtwork
import uk.co.belvalin.desktop.ui.theme.BelvaLinColors
import uk.co.belvalin.desktop.ui.theme.BelvaLinThemedColor

/**
 * Private top-level, so only code in this file can use it; label holds each tab's text.
 */
private enum class FavouriteTab(val label: String) { LIVE_TV("Live TV"), MOVIES("Movies"), SERIES("Series") }

// The IPTV account's favourite channels, movies and series, a tab each: a channel plays in Live
// TV, a movie or series opens in its own screen.
@Composable
fun FavouritesScreen(
    state: BelvaLinDesktopState,
    onNavigate: (BelvaLinSection) -> Unit,
    onBackHome: () -> Unit,
) {
    // Scope tied to this composition, so coroutines started through the play and toggle actions
    // are cancelled when the screen leaves.
    val coroutineScope = rememberCoroutineScope()
    // The tab starts at Live TV and is kept only while this screen stays shown.
    val tab = remember { mutableStateOf(FavouriteTab.LIVE_TV) }
    IptvScreenShell("Favourites", onBackHome) {
        // Without a session nothing else is drawn, since the tabs and lists all belong to the IPTV
        // account.
        if (state.iptvSession == null) {
            IptvConnectRequired(onNavigate)
            return@IptvScreenShell
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FavouriteTab.entries.forEach { entry ->
                Box(Modifier.width(150.dp)) {
                    ExperienceListButton(entry.label, entry == tab.value) { tab.value = entry }
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        // Only the chosen tab's list decides whether the empty message shows.
        val empty = when (tab.value) {
            FavouriteTab.LIVE_TV -> state.favouriteChannels.isEmpty()
            FavouriteTab.MOVIES -> state.favouriteMovies.isEmpty()
            FavouriteTab.SERIES -> state.favouriteSeries.isEmpty()
        }
        IptvPanel(Modifier.fillMaxSize()) {
            if (empty) {
                // Live TV's label would read oddly in the title, so that tab says channels, while
                // Movies gives No favourite movies yet.
                BelvaLinContentStateMessage(
                    title = "No favourite ${if (tab.value == FavouriteTab.LIVE_TV) "channels" else tab.value.label.lowercase()} yet",
                    message = "Mark some with ☆ in ${tab.value.label} and they are listed here.",
                    kind = BelvaLinContentStateKind.EMPTY,
                    modifier = Modifier.padding(22.dp),
                )
                return@IptvPanel
            }
            // Rows are keyed by id, so each row's remembered actions stay with its item when the
            // list changes; ids must be unique within a list, as lazy lists reject duplicate keys.
            LazyColumn(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                when (tab.value) {
                    FavouriteTab.LIVE_TV -> items(state.favouriteChannels, key = { it.id }) { channel ->
                        // Every constructor argument is a key, so the row gets the same play action until one of
                        // them changes.
                        val onPlay =
                            remember(
                                coroutineScope,
                                state,
                                channel,
                                onNavigate,
                            ) {
                                FavouritesPlayAction(
                                    coroutineScope,
                                    state,
                                    channel,
                                    onNavigate,
                                )
                            }
                        // onNavigate is not a key because the toggle never uses it, so a new navigation callback
                        // keeps this instance.
                        val onToggle =
                            remember(
                                coroutineScope,
                                state,
                                channel,
                            ) {
                                FavouriteToggleAction(
                                    coroutineScope,
                                    state,
                                    channel,
                                )
                            }
                        FavouriteChannelRow(
                            channel,
                            onPlay,
                            onToggle,
                        )
                    }
                    // The subtitle joins whichever of year and rating exist: year 2019 and rating
                    // 7.5 give 2019  •  ★ 7.5, and neither gives an empty line. Movie and series
                    // rows pass no toggle, so they show no star.
                    FavouriteTab.MOVIES -> items(state.favouriteMovies, key = { it.id }) { movie ->
                        FavouriteRow(movie.name, listOfNotNull(movie.year, movie.rating?.let { "★ $it" }).joinToString("  •  "), movie.posterUrl) {
                            // The request is recorded before navigating, so the Movies section is
                            // entered with the choice already in state.
                            state.requestMovie(movie)
                            onNavigate(BelvaLinSection.MOVIES)
                        }
                    }
                    FavouriteTab.SERIES -> items(state.favouriteSeries, key = { it.id }) { series ->
                        FavouriteRow(series.name, listOfNotNull(series.releaseDate, series.rating?.let { "★ $it" }).joinToString("  •  "), series.coverUrl) {
                            // Same order as for movies: the series is requested first, then the
                            // Series section opens.
                            state.requestSeries(series)
                            onNavigate(BelvaLinSection.SERIES)
                        }
                    }
                }
            }
        }
    }
}

// A favourite channel: a click plays it, its star takes it out of the favourites.
@Composable
private fun FavouriteChannelRow(channel: XtreamStream, onPlay: () -> Unit, onToggle: () -> Unit) {
    FavouriteRow(channel.name, "Live TV", channel.iconUrl, onOpen = onPlay, onToggle = onToggle)
}

/**
 * A clickable row of artwork, title, subtitle and an optional star. The star has its own clickable
 * nested inside the row's, so a click on it is taken by the star and toggles without also opening.
 */
@Composable
private fun FavouriteRow(title: String, subtitle: String, artworkUrl: String?, onToggle: (() -> Unit)? = null, onOpen: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(BelvaLinThemedColor(0x10162B3B))
            .clickable(onClick = onOpen)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RemoteArtwork(artworkUrl, title, Modifier.size(40.dp).clip(RoundedCornerShape(2.dp)), ContentScale.Fit, "★")
        Spacer(Modifier.width(13.dp))
        Column(Modifier.weight(1f)) {
            // One line with an ellipsis, so long names keep the row at its fixed 56dp height.
            Text(title, color = BelvaLinColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, color = BelvaLinColors.textMuted, fontSize = 10.sp, maxLines = 1)
        }
        if (onToggle != null) {
            Text("★", Modifier.clickable(onClick = onToggle).padding(horizontal = 12.dp, vertical = 6.dp), color = BelvaLinColors.brandBlueBright, fontSize = 18.sp)
        }
        // The chevron is only drawn; the whole row is the click target.
        Text("›", color = BelvaLinColors.textDim, fontSize = 18.sp)
    }
}
