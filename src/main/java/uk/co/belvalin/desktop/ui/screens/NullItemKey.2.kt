package uk.co.belvalin.desktop.ui.screens

/**
 * Always yields null, whatever the argument is.
 */
object NullItemKey : Function1<Any?, Void?> {
    override fun invoke(it: Any?): Void? = null
}
