/*
 * Maps an index to the key the given function derives from that item.
 */
package uk.co.belvalin.desktop.ui.screens

internal class MultiViewChannelPickerKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
