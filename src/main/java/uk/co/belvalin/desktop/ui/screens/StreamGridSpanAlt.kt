/*
 * The same scope-and-index span adapter as StreamGridSpan, resolving each index to the stream in
 * items.
 */
package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import uk.co.belvalin.desktop.data.iptv.XtreamStream

private class StreamGridSpanAlt(
    private val span: (LazyGridItemSpanScope, XtreamStream) -> androidx.compose.foundation.lazy.grid.GridItemSpan,
    private val items: List<XtreamStream>,
) : (LazyGridItemSpanScope, Int) -> androidx.compose.foundation.lazy.grid.GridItemSpan {
    /**
     * The scope is forwarded untouched, so span can still size items against maxLineSpan.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): androidx.compose.foundation.lazy.grid.GridItemSpan =
        span(scope, items[index])
}
