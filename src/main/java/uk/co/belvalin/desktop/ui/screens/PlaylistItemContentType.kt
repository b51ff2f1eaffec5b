/*
 * Turns a per-item content-type lambda into an index lambda by looking up items[index].
 */
package uk.co.belvalin.desktop.ui.screens

private class PlaylistItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
