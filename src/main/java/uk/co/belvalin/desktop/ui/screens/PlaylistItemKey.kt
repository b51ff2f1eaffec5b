/*
 * Maps an index to its item's key by applying key to items[index].
 */
package uk.co.belvalin.desktop.ui.screens

private class PlaylistItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
