package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.core.BelvaLinSection
import uk.co.belvalin.desktop.data.iptv.XtreamStream

class FavouriteChannelItem(
    private val items: List<XtreamStream>,
    private val coroutineScope: CoroutineScope,
    private val state: BelvaLinDesktopState,
    private val onNavigate: (BelvaLinSection) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val channel = items[index]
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
}
