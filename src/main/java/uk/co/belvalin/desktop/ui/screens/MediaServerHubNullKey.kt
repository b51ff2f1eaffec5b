/*
 * Key function that ignores its item and always returns null.
 */
package uk.co.belvalin.desktop.ui.screens

private val mediaServerHubNullKey = object : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
