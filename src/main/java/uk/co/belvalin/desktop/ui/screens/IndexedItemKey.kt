/*
 * Turns a key function over items into a lookup by index into items.
 */
package uk.co.belvalin.desktop.ui.screens

private class IndexedItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
