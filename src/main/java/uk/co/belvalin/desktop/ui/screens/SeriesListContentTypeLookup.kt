/*
 * Maps a list index to the content type of the untyped item at that index.
 */
package uk.co.belvalin.desktop.ui.screens

class SeriesListContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
