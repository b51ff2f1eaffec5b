/*
 * Key function for series lists that ignores its item and returns null.
 */
package uk.co.belvalin.desktop.ui.screens

object SeriesListNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
