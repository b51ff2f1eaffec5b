/*
 * Turns a grid span function over items into one that takes a scope and an index, fetching the
 * item from items first.
 */
package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class IndexedItemSpan(
    private val span: LazyGridItemSpanScope.(Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Calls span with scope as its receiver.
     */
    override operator fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        scope.span(items[index])
}
