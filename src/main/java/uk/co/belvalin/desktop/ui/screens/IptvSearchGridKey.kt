/*
 * Looks up the item at an index and returns key's result for it.
 */
package uk.co.belvalin.desktop.ui.screens

private class IptvSearchGridKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
