/*
 * Turns a per-series grid span function into one that takes a list index, passing the grid's span
 * scope through unchanged.
 */
package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import uk.co.belvalin.desktop.data.iptv.XtreamSeries

class SeriesItemSpan(
    private val span: (LazyGridItemSpanScope, XtreamSeries) -> GridItemSpan,
    private val items: List<XtreamSeries>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * The index must be valid for items, or the lookup throws before span is called.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
