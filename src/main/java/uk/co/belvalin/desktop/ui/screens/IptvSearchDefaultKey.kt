/*
 * Maps any item, including null, to a null key.
 */
package uk.co.belvalin.desktop.ui.screens

private object IptvSearchDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
