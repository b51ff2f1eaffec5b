/*
 * Turns an item-based span function into the scope-and-index form that a lazy grid span callback
 * takes.
 */
package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import uk.co.belvalin.desktop.data.mediaserver.MediaServerMediaItem

private class MediaGridSpan(
    private val span: (LazyGridItemSpanScope, MediaServerMediaItem) -> GridItemSpan,
    private val items: List<MediaServerMediaItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The scope is passed through unchanged, so the item function can still read maxLineSpan and
     * maxCurrentLineSpan.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
