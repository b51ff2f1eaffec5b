/*
 * Search filter choices, each paired with a readable label string.
 */
package uk.co.belvalin.desktop.ui.screens

internal enum class SearchFilter(val label: String) {
    ALL("All"),
    LIVE_TV("Live TV"),
    MOVIES("Movies"),
    SERIES("Series"),
}
