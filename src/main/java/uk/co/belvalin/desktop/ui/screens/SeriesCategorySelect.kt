package uk.co.belvalin.desktop.ui.screens

import kotlinx.coroutines.CoroutineScope
import uk.co.belvalin.desktop.core.BelvaLinDesktopState
import uk.co.belvalin.desktop.data.iptv.XtreamCategory

class SeriesCategorySelect(
    private val state: BelvaLinDesktopState,
    private val category: XtreamCategory,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Selects this category by id; the coroutine scope is not used.
     */
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        state.selectSeriesCategory(category.id)
    }
}
