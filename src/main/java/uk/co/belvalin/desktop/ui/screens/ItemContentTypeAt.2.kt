package uk.co.belvalin.desktop.ui.screens

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * Same index rule as ItemKeyAt: an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
