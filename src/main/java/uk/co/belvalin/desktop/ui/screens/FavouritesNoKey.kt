package uk.co.belvalin.desktop.ui.screens

/**
 * Returns null for every item.
 */
object FavouritesNoKey : Function1<Any?, Nothing?> {
    /**
     * The Nothing? return type lets this be passed wherever any item-to-nullable-key function is
     * expected.
     */
    override fun invoke(it: Any?): Nothing? = null
}
