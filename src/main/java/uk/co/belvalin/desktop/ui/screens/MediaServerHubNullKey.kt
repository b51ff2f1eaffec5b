package uk.co.belvalin.desktop.ui.screens

/**
 * Returns null for every argument, whatever the item.
 */
private val mediaServerHubScreenLambda1 = object : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? = null
}
