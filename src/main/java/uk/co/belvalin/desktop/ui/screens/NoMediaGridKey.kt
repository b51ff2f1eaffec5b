/*
 * A key function that returns null for any item and ignores its argument.
 */
package uk.co.belvalin.desktop.ui.screens

private object NoMediaGridKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
