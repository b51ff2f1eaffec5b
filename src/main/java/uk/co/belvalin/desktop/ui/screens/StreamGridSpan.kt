/*
 * Adapts a per-stream span function to the lazy grid's scope-and-index span callback by reading
 * from a fixed list.
 */
package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import uk.co.belvalin.desktop.data.iptv.XtreamStream

private class StreamGridSpan(
    private val span: (LazyGridItemSpanScope, XtreamStream) -> androidx.compose.foundation.lazy.grid.GridItemSpan,
    private val items: List<XtreamStream>,
) : (LazyGridItemSpanScope, Int) -> androidx.compose.foundation.lazy.grid.GridItemSpan {
    /**
     * An index outside items throws from the list lookup before span runs.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): androidx.compose.foundation.lazy.grid.GridItemSpan =
        span(scope, items[index])
}
