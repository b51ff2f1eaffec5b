/*
 * Looks up items[index] and returns the key the function gives it.
 */
package uk.co.belvalin.desktop.ui.screens

class MediaServerContinueWatchingKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
