package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.iptv.XtreamSeries

// Grid cell content for one series, looked up by index in the given list.
private fun iptvSeriesItem(
    items: List<XtreamSeries>,
    state: BelvaLinDesktopState,
    watchedSeriesIds: Set<String>,
    inProgressSeriesIds: Set<String>,
    selectedSeries: MutableState<XtreamSeries?>,
): @Composable LazyGridItemScope.(index: Int) -> Unit = { index ->
    val show = items[index]
    IptvSeriesCard(
        show,
        show.id in state.favouriteSeriesIds,
        show.id in watchedSeriesIds,
        show.id in inProgressSeriesIds,
        remember(show) { { selectedSeries.value = show } },
    )
}
