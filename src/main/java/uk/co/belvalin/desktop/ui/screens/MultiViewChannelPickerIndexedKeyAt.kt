package uk.co.belvalin.desktop.ui.screens

internal class MultiViewChannelPickerIndexedKeyAt(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Passes the position along with the item; indices outside items throw.
     */
    override fun invoke(it: Int): Any = key(it, items[it])
}
