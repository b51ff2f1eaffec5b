/*
 * Maps an index to the content type that contentType gives the item there, which may be null.
 */
package uk.co.belvalin.desktop.ui.screens

private class IptvSearchItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
