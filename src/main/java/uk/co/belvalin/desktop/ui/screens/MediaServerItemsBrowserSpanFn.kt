/*
 * Adapts an item-based span function to the index-based form a lazy grid expects, passing the
 * scope through unchanged.
 */
package uk.co.belvalin.desktop.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import uk.co.belvalin.desktop.data.mediaserver.MediaServerMediaItem

private class MediaServerItemsBrowserSpanFn(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<MediaServerMediaItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {

    /**
     * An index outside items throws IndexOutOfBoundsException before span is called.
     */
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span(scope, items[index])
}
