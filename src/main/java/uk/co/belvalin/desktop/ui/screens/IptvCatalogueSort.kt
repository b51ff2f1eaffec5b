/*
 * Lists the catalogue sort orders with long and short labels; the long labels name each order's
 * direction.
 */
package uk.co.belvalin.desktop.ui.screens

enum class IptvCatalogueSort(val displayName: String, val shortName: String) {
    DEFAULT("Default / provider order", "Default"),
    TITLE_ASC("Title A–Z", "A–Z"),
    TITLE_DESC("Title Z–A", "Z–A"),
    NEWEST("Year — newest first", "Newest"),
    OLDEST("Year — oldest first", "Oldest"),
    RATING("Rating — highest first", "Rating"),
}
