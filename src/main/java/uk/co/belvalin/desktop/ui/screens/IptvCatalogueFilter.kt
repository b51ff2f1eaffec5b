/*
 * Lists the catalogue filter choices, each pairing a longer display label with a shorter label.
 */
package uk.co.belvalin.desktop.ui.screens

enum class IptvCatalogueFilter(val displayName: String, val shortName: String) {
    ALL("All items", "All"),
    FAVOURITES("Favourites only", "Favourites"),
    IN_PROGRESS("In Progress only", "In Progress"),
    WATCHED("Watched only", "Watched"),
    UNWATCHED("Unwatched only", "Unwatched"),
}
