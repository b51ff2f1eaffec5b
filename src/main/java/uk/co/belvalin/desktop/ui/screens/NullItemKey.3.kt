package uk.co.belvalin.desktop.ui.screens

/**
 * Returns null for every item, so no item gets a distinct key.
 */
private object NullItemKey : (Any?) -> Any? { override fun invoke(it: Any?): Any? = null }
