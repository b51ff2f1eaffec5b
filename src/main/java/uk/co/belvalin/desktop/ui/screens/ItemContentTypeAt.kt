/*
 * Turns a per-item content-type function into an index lookup over one list; an index outside the
 * list throws.
 */
package uk.co.belvalin.desktop.ui.screens

private class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
