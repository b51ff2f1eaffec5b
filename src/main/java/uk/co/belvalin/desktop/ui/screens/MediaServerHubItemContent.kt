package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Items must be Triples of destination, title and subtitle; a non-Triple item fails the cast when
 * the cell is composed.
 */
private fun mediaServerHubItemContent(
    items: List<*>,
    destinationDelegate: MutableState<MediaServerHubDestination>,
): @Composable LazyGridItemScope.(Int) -> Unit = { index ->
    val item = items[index] as Triple<MediaServerHubDestination, String, String>
    val glyph =
        when (item.first) {
            // This when is used as a value, so it must cover every destination; a new destination
            // needs a glyph here.
            MediaServerHubDestination.LIBRARIES -> "▦"
            MediaServerHubDestination.COLLECTIONS -> "▣"
            MediaServerHubDestination.PLAYLISTS -> "≡"
            MediaServerHubDestination.CONTINUE_WATCHING -> "▶"
            MediaServerHubDestination.NEXT_UP -> "▷"
            MediaServerHubDestination.RECENTLY_ADDED -> "+"
            MediaServerHubDestination.FAVOURITES -> "★"
        }
    MediaServerHubCard(
        glyph = glyph,
        title = item.second,
        subtitle = item.third,
        onClick = { destinationDelegate.value = item.first },
    )
}
