package uk.co.belvalin.desktop.ui.screens

// Content type used for category rows when none is given: always null.
@PublishedApi
internal object IptvCategorySidebarNoContentType : (Any?) -> Any? {
    /**
     * Ignores the item, so every category row shares one content type.
     */
    override fun invoke(it: Any?): Any? = null
}
