/*
 * Maps a list index to its item's key through the given key function.
 */
package uk.co.belvalin.desktop.ui.screens

private class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
