/*
 * Maps an index to the content type the given function gives its item.
 */
package uk.co.belvalin.desktop.ui.screens

internal class MultiViewChannelPickerContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
