/*
 * Maps a row index to its item's content type through the given function; an index outside the
 * list throws.
 */
package uk.co.belvalin.desktop.ui.screens

@PublishedApi
internal class IptvCategorySidebarContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
