/*
 * Maps a row index to its item's key through the given function.
 */
package uk.co.belvalin.desktop.ui.screens

@PublishedApi
internal class IptvCategorySidebarKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
