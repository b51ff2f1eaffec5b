package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.core.BelvaLinSection
import uk.co.belvalin.desktop.data.iptv.XtreamSeries

private class IptvSearchSeriesItem(
    private val items: List<XtreamSeries>,
    private val state: BelvaLinDesktopState,
    private val onNavigate: (BelvaLinSection) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException, so the caller's count must
        // match items.
        val value = items[index]
        // The click lambda is remembered against state, value and onNavigate, so it is rebuilt
        // only when one of them changes.
        ExperienceSearchResultCard(
            value.name,
            "Series",
            value.coverUrl,
            false,
            remember<() -> Unit>(state, value, onNavigate) {
                {
                    // The series is requested before SERIES is opened.
                    state.requestSeries(value)
                    onNavigate(BelvaLinSection.SERIES)
                }
            },
        )
    }
}
