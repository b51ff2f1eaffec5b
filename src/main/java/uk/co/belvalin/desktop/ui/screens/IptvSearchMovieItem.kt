package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.core.BelvaLinSection
import uk.co.belvalin.desktop.data.iptv.XtreamMovie

private class IptvSearchMovieItem(
    private val items: List<XtreamMovie>,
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
            "Movie",
            value.posterUrl,
            false,
            remember<() -> Unit>(state, value, onNavigate) {
                {
                    // The movie is requested before MOVIES is opened.
                    state.requestMovie(value)
                    onNavigate(BelvaLinSection.MOVIES)
                }
            },
        )
    }
}
