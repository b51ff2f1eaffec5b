package uk.co.belvalin.desktop.ui.screens

private object MediaServerLibrariesNoKey : (Any) -> Any? {

    /**
     * Returns null for every argument, whatever key is passed.
     */
    override fun invoke(_key: Any): Any? = null
}
