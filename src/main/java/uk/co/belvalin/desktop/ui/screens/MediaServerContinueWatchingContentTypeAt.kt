/*
 * Maps an index to its item, then returns that item's content type.
 */
package uk.co.belvalin.desktop.ui.screens

class MediaServerContinueWatchingContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
