/*
 * Returns null for each index, but reading the item still checks bounds.
 */
package uk.co.belvalin.desktop.ui.screens

internal class MultiViewChannelPickerIndexedNullType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
