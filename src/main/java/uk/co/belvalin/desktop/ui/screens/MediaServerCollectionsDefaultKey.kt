package uk.co.belvalin.desktop.ui.screens

/** Default content type for collection grid items: none. */
object MediaServerCollectionsDefaultKey : (Any?) -> Any? {
    /**
     * Ignores the item, so every item shares the null content type.
     */
    override fun invoke(item: Any?): Any? = null
}
