/*
 * Maps an index to a key built from that index and its item.
 */
package uk.co.belvalin.desktop.ui.screens

internal class MultiViewChannelPickerIndexedKeyAt(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
