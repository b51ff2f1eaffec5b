/*
 * Maps a list index to the key of the untyped item at that index.
 */
package uk.co.belvalin.desktop.ui.screens

class SeriesListKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
