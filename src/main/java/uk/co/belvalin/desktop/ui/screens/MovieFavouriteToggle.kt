package uk.co.belvalin.desktop.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.iptv.XtreamMovie

internal class MovieFavouriteToggle(
    private val state: BelvaLinDesktopState,
    private val movie: XtreamMovie,
    private val actionMessage: MutableState<String?>,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The message is built from the toggle's result, so it reports the new favourite status,
        // not the one before the toggle.
        val favourite = state.toggleMovieFavourite(movie)
        actionMessage.value = if (favourite) "Added to Favourites" else "Removed from Favourites"
    }
}
