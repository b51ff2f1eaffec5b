package uk.co.belvalin.desktop.ui.screens

private object MediaServerLibrariesNoKey : (Any) -> Any? {

    /**
     * Returns null for every argument, whatever item is passed.
     */
    override fun invoke(item: Any): Any? = null
}
