package uk.co.belvalin.desktop.ui.player

/**
 * Returns null for every index, so all items share one content type.
 */
private class ItemContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // No content type is set; the item is still looked up, so a bad index throws.
        items[index]
        return null
    }
}
