/*
 * A key function that ignores its item and always returns null.
 */
package uk.co.belvalin.desktop.ui.screens

private object PlaylistItemsNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
