/*
 * Converts an item-based grid span function to index-based form, passing the scope through
 * alongside items[index].
 */
package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class MediaServerCollectionsSpanAt(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(itemScope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(itemScope, items[index])
}
