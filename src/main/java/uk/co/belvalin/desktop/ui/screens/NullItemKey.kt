/*
 * Key function that returns null for every item, whatever its value.
 */
package uk.co.belvalin.desktop.ui.screens

private object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any) = null
}
