package uk.co.belvalin.desktop.ui.screens

/**
 * Returns null for every argument, whatever item is passed.
 */
private object MediaServerItemsBrowserNoKey : (Any) -> Any? {

    override fun invoke(item: Any): Any? = null
}
