/*
 * A function object that ignores its item and always returns null.
 */
package uk.co.belvalin.desktop.ui.screens

private object IptvSearchDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
