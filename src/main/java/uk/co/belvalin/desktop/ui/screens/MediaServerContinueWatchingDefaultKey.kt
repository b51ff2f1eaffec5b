package uk.co.belvalin.desktop.ui.screens

/** Default content type for continue-watching grid items: none. */
object MediaServerContinueWatchingDefaultKey : (Any?) -> Any? {
    /**
     * Ignores the item, so every item shares the null content type.
     */
    override fun invoke(item: Any?): Any? = null
}
