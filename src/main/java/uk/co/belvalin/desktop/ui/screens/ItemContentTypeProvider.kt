/*
 * Resolves an index to the content type of the item stored there.
 */
package uk.co.belvalin.desktop.ui.screens

private class ItemContentTypeProvider(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
