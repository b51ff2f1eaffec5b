/*
 * Maps a list index to a key by applying key to items[index].
 */
package uk.co.belvalin.desktop.ui.screens

private class MediaServerHubKeyAt(
    private val key: Function1<Any?, Any?>,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
