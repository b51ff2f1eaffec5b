/*
 * Function that returns null for any item, whatever its value.
 */
package uk.co.belvalin.desktop.ui.screens

internal object MultiViewChannelPickerNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
