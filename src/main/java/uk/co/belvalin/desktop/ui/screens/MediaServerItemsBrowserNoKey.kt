package uk.co.belvalin.desktop.ui.screens

/**
 * Returns null for every argument, whatever key is passed.
 */
private object MediaServerItemsBrowserNoKey : (Any) -> Any? {

    override fun invoke(_key: Any): Any? = null
}
