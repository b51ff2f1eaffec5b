/*
 * Turns an item-based content-type function into an index-based one by reading items[index] first.
 */
package uk.co.belvalin.desktop.ui.screens

private class MediaServerHubContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
